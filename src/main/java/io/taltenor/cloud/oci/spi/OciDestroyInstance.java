/*
 * Terminates an OCI compute instance and expires the address record for the public IP it held.
 * apply resolves the region's compute and network clients and passes them to destroyInstance,
 * which callers can also invoke with clients of their own. destroyInstance fetches the instance,
 * reads its current IP, and finds the stored address record or builds an unsaved one. It then
 * requests termination with the boot volume deleted, waits for the Terminated state, and expires
 * the address. The response carries the instance id and the instance's own region.
 */
package io.taltenor.cloud.oci.spi;

import com.oracle.bmc.Region;
import com.oracle.bmc.core.ComputeClient;
import com.oracle.bmc.core.ComputeWaiters;
import com.oracle.bmc.core.VirtualNetworkClient;
import com.oracle.bmc.core.model.Instance;
import com.oracle.bmc.core.requests.TerminateInstanceRequest;
import com.oracle.bmc.retrier.RetryConfiguration;
import com.oracle.bmc.workrequests.WorkRequestClient;

import io.taltenor.cloud.AllocatedAddressService;
import io.taltenor.cloud.CloudProviderException;
import io.taltenor.cloud.domain.address.AllocatedAddress;
import io.taltenor.cloud.host.DestroyCloudHostRequest;
import io.taltenor.cloud.host.DestroyCloudHostResponse;
import io.taltenor.cloud.oci.OciUtilities;
import io.taltenor.cloud.oci.config.OciClientProvider;
import io.taltenor.cloud.spi.DestroyInstance;

import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class OciDestroyInstance implements DestroyInstance {

    private final OciClientProvider ociClientProvider;
    private final RetryConfiguration retryConfiguration;
    private final AllocatedAddressService addressService;
    /**
     * Provider name put on the fallback record that is built when no stored address matches the
     * instance's IP.
     */
    private final String provider;

    @Autowired
    OciDestroyInstance(OciClientProvider ociClientProvider,
                       RetryConfiguration retryConfiguration,
                       AllocatedAddressService addressService,
                       @Value("${taltenor.provider.name}") String provider) {
        this.ociClientProvider = ociClientProvider;
        this.retryConfiguration = retryConfiguration;
        this.addressService = addressService;
        this.provider = provider;
    }

    @Override
    public DestroyCloudHostResponse apply(DestroyCloudHostRequest request) {
        Region region = Region.fromRegionCodeOrId(request.getRegion());
        ComputeClient computeClient = ociClientProvider.getComputeClient(region);
        VirtualNetworkClient virtualNetworkClient = ociClientProvider.getVirtualNetworkClient(region);
        return destroyInstance(computeClient, virtualNetworkClient, request.getInstanceId(), request.getNetworkId(), request.getRegion());
    }

    /**
     * The region string is used only to get the work-request client. The address record and the
     * response take their region from the instance itself.
     */
    public DestroyCloudHostResponse destroyInstance(ComputeClient computeClient,
                                                    VirtualNetworkClient virtualNetworkClient,
                                                    String instanceId,
                                                    UUID networkId,
                                                    String region) {

        log.debug("Destroying instance {}", instanceId);
        WorkRequestClient workRequestClient = ociClientProvider.getWorkRequestClient(region);
        ComputeWaiters computeWaiters = computeClient.newWaiters(workRequestClient);

        Instance instance;
        try {
            // A failure here becomes a CloudProviderException that names the instance id but does
            // not keep the original exception as its cause.
            instance = OciUtilities.getInstance(computeWaiters, instanceId);
        } catch (Exception e) {
            throw new CloudProviderException(String.format("Failed to get instance %s", instanceId));
        }

        // The IP is read and its record resolved before termination, while the instance can still
        // be queried. These calls sit outside the try, so their exceptions propagate unwrapped.
        String currentIpAddress = OciUtilities.getInstanceIpAddress(computeClient, virtualNetworkClient,
                instance.getCompartmentId(),
                instance.getId(), Region.fromRegionCodeOrId(instance.getRegion()));

        // When no record exists for the IP, a new unsaved AllocatedAddress is built with this
        // provider, the given network and the instance's region, so expire always receives an
        // address.
        AllocatedAddress allocatedAddress = addressService.get(currentIpAddress)
                .orElseGet(() -> AllocatedAddress.builder()
                        .ip(currentIpAddress)
                        .networkId(networkId)
                        .provider(provider)
                        .region(instance.getRegion())
                        .build());

        try {
            // preserveBootVolume(false) tells OCI to delete the boot volume together with the
            // instance. The injected retry configuration applies to this request.
            final TerminateInstanceRequest terminateInstanceRequest = TerminateInstanceRequest.builder()
                    .instanceId(instanceId)
                    .preserveBootVolume(false)
                    .retryConfiguration(retryConfiguration)
                    .build();

            log.debug("Submitting request to destroy instance {}", instanceId);
            computeClient.terminateInstance(terminateInstanceRequest);

            // This getInstance overload is given the Terminated state, and expire runs only after
            // it returns. If termination or this call fails, the address is left unexpired and a
            // CloudProviderException carrying the cause is thrown.
            Instance terminatedInstance = OciUtilities.getInstance(computeWaiters, instanceId, Instance.LifecycleState.Terminated);
            log.debug("Destroyed instance {} successfully", terminatedInstance.getId());

            // mark the address as expired once the instance no longer holds it
            addressService.expire(allocatedAddress);

            return DestroyCloudHostResponse
                    .builder()
                    .instanceId(instanceId)
                    .region(instance.getRegion())
                    .build();
        } catch (Exception e) {
            throw new CloudProviderException("Error terminating instance %s".formatted(instanceId), e);
        }
    }

}
