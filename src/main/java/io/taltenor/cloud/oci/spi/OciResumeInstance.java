/*
 * Starts a stopped OCI compute instance and reports the address it can now be reached on. The
 * region code in the request selects the compute, work-request and virtual-network clients, all
 * taken from the shared client provider. A START action is sent, then a waiter blocks until the
 * instance reports Running, and only after that is its IP address looked up. Exceptions raised
 * after the request is built are rethrown as CloudProviderException.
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
import io.taltenor.cloud.host.ResumeCloudHostRequest;
import io.taltenor.cloud.host.ResumeCloudHostResponse;
import io.taltenor.cloud.oci.OciUtilities;
import io.taltenor.cloud.oci.config.OciClientProvider;
import io.taltenor.cloud.spi.ResumeInstance;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class OciResumeInstance implements ResumeInstance {

    private final OciClientProvider ociClientProvider;
    private final RetryConfiguration retryConfiguration;

    @Autowired
    OciResumeInstance(OciClientProvider ociClientProvider, RetryConfiguration retryConfiguration) {
        this.ociClientProvider = ociClientProvider;
        this.retryConfiguration = retryConfiguration;
    }

    @Override
    public ResumeCloudHostResponse apply(ResumeCloudHostRequest request) {
        log.debug("Resuming instance {}", request.getInstanceId());
        // This runs before the try, so any exception from resolving the region escapes unwrapped
        // rather than as a CloudProviderException.
        Region region = Region.fromRegionCodeOrId(request.getRegion());
        ComputeClient computeClient = ociClientProvider.getComputeClient(region);
        WorkRequestClient workRequestClient = ociClientProvider.getWorkRequestClient(region);
        // The waiters come from this region's compute client, so polling checks the same region
        // the action is sent to.
        ComputeWaiters computeWaiters = computeClient.newWaiters(workRequestClient);
        VirtualNetworkClient virtualNetworkClient = ociClientProvider.getVirtualNetworkClient(region);

        // The injected retry configuration applies only to this action call; the
        // GetInstanceRequest below sets none of its own.
        InstanceActionRequest instanceActionRequest = InstanceActionRequest.builder()
                .action("START")
                .instanceId(request.getInstanceId())
                .retryConfiguration(retryConfiguration)
                .build();
        try {
            log.info("Submitting resume request for instance id : {}", request.getInstanceId());
            // The action's response is ignored; success is judged by the waiter reaching Running,
            // not by the state returned here.
            computeClient.instanceAction(instanceActionRequest);
            GetInstanceRequest getInstanceRequest = GetInstanceRequest.builder()
                    .instanceId(request.getInstanceId())
                    .build();
            // execute blocks the caller until the instance is Running; if the waiter throws
            // instead, control goes to the catch below.
            GetInstanceResponse instanceResponse = computeWaiters
                    .forInstance(getInstanceRequest, Instance.LifecycleState.Running)
                    .execute();
            log.info("Resume successful for OCI instance with provider instance id : {}", request.getInstanceId());
            Instance instance = instanceResponse.getInstance();
            // The IP lookup uses the compartment and id from the waiter's final response, so it
            // runs against an instance already known to be Running.
            String ipAddress = OciUtilities
                    .getInstanceIpAddress(computeClient, virtualNetworkClient, instance.getCompartmentId(),
                            instance.getId(), region);
            return ResumeCloudHostResponse.builder()
                    .region(request.getRegion())
                    .instanceId(instance.getId())
                    .publicIp(ipAddress)
                    .build();
        } catch (Exception e) {
            // The whole request is appended through its string form, so its region and instance id
            // appear in the message.
            throw new CloudProviderException("Error resuming instance " + request, e);
        }
    }
}
