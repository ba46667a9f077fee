/*
 * Hard-resets an OCI compute instance and reports its public IP once it is running again. apply
 * builds per-region clients and submits a RESET instance action. It then blocks on a waiter until
 * the instance reaches Running and reads the instance's public address. Any failure from
 * submitting the action onward is wrapped in CloudProviderException.
 */
package io.taltenor.cloud.oci.spi;

import com.oracle.bmc.Region;
import com.oracle.bmc.core.ComputeClient;
import com.oracle.bmc.core.ComputeWaiters;
import com.oracle.bmc.core.VirtualNetworkClient;
import com.oracle.bmc.core.model.Instance;
import com.oracle.bmc.core.requests.GetInstanceRequest;
import com.oracle.bmc.core.requests.InstanceActionRequest;
import com.oracle.bmc.core.responses.GetInstanceResponse;
import com.oracle.bmc.retrier.RetryConfiguration;
import com.oracle.bmc.workrequests.WorkRequestClient;

import io.taltenor.cloud.CloudProviderException;
import io.taltenor.cloud.host.RebootCloudHostRequest;
import io.taltenor.cloud.host.RebootCloudHostResponse;
import io.taltenor.cloud.oci.OciUtilities;
import io.taltenor.cloud.oci.config.OciClientProvider;
import io.taltenor.cloud.spi.RebootInstance;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class OciRebootInstance implements RebootInstance {
    private final OciClientProvider ociClientProvider;
    /**
     * Retry settings are attached to the RESET action request only; the later GetInstanceRequest
     * used by the waiter is built without them.
     */
    private final RetryConfiguration retryConfiguration;

    @Autowired
    OciRebootInstance(final OciClientProvider ociClientProvider, final RetryConfiguration retryConfiguration) {
        this.ociClientProvider = ociClientProvider;
        this.retryConfiguration = retryConfiguration;
    }

    @Override
    public RebootCloudHostResponse apply(RebootCloudHostRequest rebootRequest) {
        log.debug("Rebooting instance {}", rebootRequest.getInstanceId());

        Region region = Region.fromRegionCodeOrId(rebootRequest.getRegion());

        final ComputeClient computeClient = ociClientProvider.getComputeClient(region);
        final WorkRequestClient workRequestClient = ociClientProvider.getWorkRequestClient(region);
        ComputeWaiters computeWaiters = computeClient.newWaiters(workRequestClient);
        VirtualNetworkClient virtualNetworkClient = ociClientProvider.getVirtualNetworkClient(region);

        // RESET powers the instance off and back on, rather than asking the operating system to
        // shut down.
        final InstanceActionRequest instanceActionRequest = InstanceActionRequest.builder()
                .action("RESET")
                .instanceId(rebootRequest.getInstanceId())
                .retryConfiguration(retryConfiguration)
                .build();

        try {

            log.info("Submitting reboot request for instance id : {}", rebootRequest.getInstanceId());

            computeClient.instanceAction(instanceActionRequest);

            GetInstanceRequest getInstanceRequest = GetInstanceRequest.builder()
                    .instanceId(rebootRequest.getInstanceId())
                    .build();

            // execute() polls the instance until its lifecycle state is Running, blocking the
            // calling thread meanwhile. A waiter failure or timeout lands in the catch below.
            GetInstanceResponse instanceResponse =
                    computeWaiters.forInstance(getInstanceRequest, Instance.LifecycleState.Running).execute();

            log.info("Reboot successful for OCI instance with provider instance id : {}", rebootRequest.getInstanceId());

            // The instance from the waiter's final response supplies the compartment and id used
            // for the IP lookup.
            Instance instance = instanceResponse.getInstance();

            // get public IP address of rebooted instance
            String ipAddress = OciUtilities.getInstanceIpAddress(computeClient, virtualNetworkClient, instance.getCompartmentId(), instance.getId(), region);

            // The region is echoed from the request as given, not converted through the SDK
            // Region.
            return RebootCloudHostResponse.builder()
                    .instanceId(instance.getId())
                    .region(rebootRequest.getRegion())
                    .publicIp(ipAddress)
                    .build();

        } catch (Exception e) {
            // The message embeds the whole request by string concatenation, so its content depends
            // on the request's toString.
            throw new CloudProviderException("Error rebooting instance " + rebootRequest, e);
        }
    }
}
