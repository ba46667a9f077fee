/*
 * Stops an OCI compute instance and waits until it is fully stopped before reporting success. The
 * region code in the request selects the compute and work-request clients from the shared client
 * provider. A STOP action is sent, then a waiter blocks until the instance reports Stopped.
 * Exceptions raised after the request is built are rethrown as CloudProviderException.
 */
package io.taltenor.cloud.oci.spi;

import com.oracle.bmc.Region;
import com.oracle.bmc.core.ComputeClient;
import com.oracle.bmc.core.ComputeWaiters;
import com.oracle.bmc.core.model.Instance;
import com.oracle.bmc.core.requests.GetInstanceRequest;
import com.oracle.bmc.core.requests.InstanceActionRequest;
import com.oracle.bmc.retrier.RetryConfiguration;
import com.oracle.bmc.workrequests.WorkRequestClient;

import io.taltenor.cloud.CloudProviderException;
import io.taltenor.cloud.host.SuspendCloudHostRequest;
import io.taltenor.cloud.host.SuspendCloudHostResponse;
import io.taltenor.cloud.oci.config.OciClientProvider;
import io.taltenor.cloud.spi.SuspendInstance;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class OciSuspendInstance implements SuspendInstance {

    private final OciClientProvider ociClientProvider;
    private final RetryConfiguration retryConfiguration;

    @Autowired
    OciSuspendInstance(OciClientProvider ociClientProvider, RetryConfiguration retryConfiguration) {
        this.ociClientProvider = ociClientProvider;
        this.retryConfiguration = retryConfiguration;
    }

    @Override
    public SuspendCloudHostResponse apply(SuspendCloudHostRequest request) {
        log.debug("Suspending instance {}", request.getInstanceId());
        // This runs before the try, so any exception from resolving the region escapes unwrapped
        // rather than as a CloudProviderException.
        Region region = Region.fromRegionCodeOrId(request.getRegion());
        ComputeClient computeClient = ociClientProvider.getComputeClient(region);
        WorkRequestClient workRequestClient = ociClientProvider.getWorkRequestClient(region);
        ComputeWaiters computeWaiters = computeClient.newWaiters(workRequestClient);

        // The retry configuration is set only on this action call; the GetInstanceRequest used for
        // polling sets none.
        InstanceActionRequest instanceActionRequest = InstanceActionRequest.builder()
                .action("STOP")
                .instanceId(request.getInstanceId())
                .retryConfiguration(retryConfiguration)
                .build();
        try {
            log.info("Submitting suspend request for instance id : {}", request.getInstanceId());
            // The action's response is discarded; completion is judged only by the waiter below.
            computeClient.instanceAction(instanceActionRequest);
            GetInstanceRequest getInstanceRequest = GetInstanceRequest.builder()
                    .instanceId(request.getInstanceId())
                    .build();
            // The waiter's response is not kept; this call only blocks until Stopped, and if it
            // throws, control goes to the catch.
            computeWaiters
                    .forInstance(getInstanceRequest, Instance.LifecycleState.Stopped)
                    .execute();
            log.info("Suspend successful for OCI instance with provider instance id : {}", request.getInstanceId());
            // Unlike resume, no IP is looked up, and the response simply echoes the request's
            // region and instance id.
            return SuspendCloudHostResponse.builder()
                    .region(request.getRegion())
                    .instanceId(request.getInstanceId())
                    .build();
        } catch (Exception e) {
            // The whole request is appended through its string form to identify which instance
            // failed.
            throw new CloudProviderException("Error suspending instance " + request, e);
        }
    }
}
