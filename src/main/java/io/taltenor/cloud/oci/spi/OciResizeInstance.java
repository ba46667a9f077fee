/*
 * Changes the compute shape or shape configuration of an OCI instance to match a configured host
 * type and size. apply reads CPU, memory and candidate shapes from the host details cache and
 * picks the first candidate the region supports. It sends either a flexible shape configuration or
 * a fixed shape name in one update request. It then waits for the instance to return to Running
 * and reports its public IP and the chosen shape. Configuration gaps throw
 * IllegalArgumentException before any client is created; provider failures are wrapped in
 * CloudProviderException.
 */
package io.taltenor.cloud.oci.spi;

import com.oracle.bmc.Region;
import com.oracle.bmc.core.ComputeClient;
import com.oracle.bmc.core.ComputeWaiters;
import com.oracle.bmc.core.VirtualNetworkClient;
import com.oracle.bmc.core.model.Instance;
import com.oracle.bmc.core.model.UpdateInstanceDetails;
import com.oracle.bmc.core.model.UpdateInstanceShapeConfigDetails;
import com.oracle.bmc.core.requests.GetInstanceRequest;
import com.oracle.bmc.core.requests.UpdateInstanceRequest;
import com.oracle.bmc.core.responses.GetInstanceResponse;
import com.oracle.bmc.retrier.RetryConfiguration;
import com.oracle.bmc.workrequests.WorkRequestClient;

import io.taltenor.cloud.CloudProviderException;
import io.taltenor.cloud.HostDetailsCache;
import io.taltenor.cloud.InstanceTypeCache;
import io.taltenor.cloud.host.ResizeCloudHostRequest;
import io.taltenor.cloud.host.ResizeCloudHostResponse;
import io.taltenor.cloud.oci.OciUtilities;
import io.taltenor.cloud.oci.config.OciClientProvider;
import io.taltenor.cloud.oci.domain.host.OciHostDetails;
import io.taltenor.cloud.spi.ResizeInstance;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class OciResizeInstance implements ResizeInstance {
    /**
     * Host definitions keyed by host type and size. Each holds per-region candidate shapes plus
     * CPU, memory and baseline utilization settings.
     */
    private final HostDetailsCache<OciHostDetails> hostDetailsCache;
    /**
     * Knows which shapes each location offers; it narrows the host's candidate list to a single
     * shape.
     */
    private final InstanceTypeCache instanceTypeCache;
    private final OciClientProvider ociClientProvider;
    private final RetryConfiguration retryConfiguration;

    @Autowired
    OciResizeInstance(final HostDetailsCache<OciHostDetails> hostDetailsCache,
                      final InstanceTypeCache instanceTypeCache,
                      final OciClientProvider ociClientProvider,
                      final RetryConfiguration retryConfiguration) {
        this.hostDetailsCache = hostDetailsCache;
        this.instanceTypeCache = instanceTypeCache;
        this.ociClientProvider = ociClientProvider;
        this.retryConfiguration = retryConfiguration;
    }

    @Override
    public ResizeCloudHostResponse apply(ResizeCloudHostRequest resizeRequest) {
        log.debug("Resizing instance {}", resizeRequest.getInstanceId());
        final Region region = Region.fromRegionCodeOrId(resizeRequest.getRegion());

        // Get Host Type Details
        final OciHostDetails hostDetails = hostDetailsCache.getByHostTypeAndSize(resizeRequest.getHostType(), resizeRequest.getSize())
                .orElseThrow(() -> new IllegalArgumentException(String.format("No host config for type %s and size %s", resizeRequest.getHostType(), resizeRequest.getSize())));

        // Candidates are looked up by the SDK region id, so a region code in the request is first
        // converted to its id by Region.fromRegionCodeOrId.
        final List<String> instanceTypes = hostDetails.getInstanceType(region.getRegionId());
        // cpus and memoryInGbs matter only in the flexible branch; the fixed-shape branch ignores
        // them.
        final Float cpus = hostDetails.getCpus();
        final Float memoryInGbs = hostDetails.getMemoryInGb();

        // The first candidate, in list order, that the location supports wins. If none match, the
        // method fails here without contacting the provider. The location key here is the raw
        // request region, not the converted id used above.
        final String shape = instanceTypeCache.findFirstSupportedTypeForLocation(resizeRequest.getRegion(), instanceTypes)
                .orElseThrow(() -> new IllegalArgumentException(String.format("Location %s does not support any of the requested instance types.%nRequested types: %s",
                        resizeRequest.getRegion(), instanceTypes)));

        ComputeClient computeClient = ociClientProvider.getComputeClient(region);
        WorkRequestClient workRequestClient = ociClientProvider.getWorkRequestClient(region);
        ComputeWaiters computeWaiters = computeClient.newWaiters(workRequestClient);
        VirtualNetworkClient virtualNetworkClient = ociClientProvider.getVirtualNetworkClient(region);

        UpdateInstanceDetails updateInstanceDetails;
        // The match is a case-insensitive substring test, so "VM.Standard.E4.Flex" takes the
        // flexible branch and "VM.Standard2.1" the fixed one. The flexible branch sends no shape
        // name, so only the OCPU, memory and baseline settings of the instance's current shape
        // change.
        if (shape.toLowerCase().contains("flex")) {
            log.debug("Shape is '{}', using {} cpus and {} GB of memory", shape, cpus, memoryInGbs);

            updateInstanceDetails = UpdateInstanceDetails.builder()
                    .shapeConfig(UpdateInstanceShapeConfigDetails.builder()
                            .ocpus(cpus)
                            .memoryInGBs(memoryInGbs)
                            .baselineOcpuUtilization(getBaselineOcpuUtilization(hostDetails))
                            .build())
                    .build();
        } else {
            log.debug("Shape is {}", shape);

            // A fixed shape carries its own CPU and memory, so only the shape name is sent.
            updateInstanceDetails = UpdateInstanceDetails.builder()
                    .shape(shape)
                    .build();
        }

        UpdateInstanceRequest updateInstanceRequest = UpdateInstanceRequest.builder()
                .instanceId(resizeRequest.getInstanceId())
                .retryConfiguration(retryConfiguration)
                .updateInstanceDetails(updateInstanceDetails)
                .build();


        try {

            log.info("Submitting resize request for instance id {}", resizeRequest.getInstanceId());

            // The waiter below blocks until the instance reports Running again after this update.
            computeClient.updateInstance(updateInstanceRequest);

            GetInstanceRequest getInstanceRequest = GetInstanceRequest.builder()
                    .instanceId(resizeRequest.getInstanceId())
                    .build();

            GetInstanceResponse instanceResponse =
                    computeWaiters.forInstance(getInstanceRequest, Instance.LifecycleState.Running).execute();

            log.info("Resize successful for instance id {}", resizeRequest.getInstanceId());

            Instance instance = instanceResponse.getInstance();

            // get public IP address of resized instance
            String ipAddress = OciUtilities.getInstanceIpAddress(computeClient, virtualNetworkClient, instance.getCompartmentId(), instance.getId(), region);

            // newInstanceType is the shape picked during selection, and the region is echoed from
            // the request as given.
            return ResizeCloudHostResponse.builder()
                    .instanceId(instance.getId())
                    .newInstanceType(shape)
                    .publicIp(ipAddress)
                    .region(resizeRequest.getRegion())
                    .build();

        } catch (Exception e) {
            // Only failures from the update onward are wrapped; the IllegalArgumentExceptions
            // above reach the caller unchanged.
            throw new CloudProviderException("Error resizing instance " + resizeRequest, e);
        }

    }

    /**
     * Maps the host's configured baseline utilization to the SDK enum with valueOf, which needs
     * the exact constant name. A null setting falls back to Baseline11, the full-CPU baseline. So
     * does a name that matches no constant, such as "baseline12" in lower case, and that case is
     * logged at info.
     */
    private static UpdateInstanceShapeConfigDetails.BaselineOcpuUtilization getBaselineOcpuUtilization(OciHostDetails hostDetails) {
        try {
            UpdateInstanceShapeConfigDetails.BaselineOcpuUtilization baselineOcpuUtilization =
                    Optional.ofNullable(hostDetails.getBaselineOcpuUtilization())
                            .map(UpdateInstanceShapeConfigDetails.BaselineOcpuUtilization::valueOf)
                            .orElse(UpdateInstanceShapeConfigDetails.BaselineOcpuUtilization.Baseline11);

            log.debug("BaselineOcpuUtilization is {}", baselineOcpuUtilization);
            return baselineOcpuUtilization;
        } catch (Exception e) {
            log.info("BaselineOcpuUtilization {} is invalid, using default", hostDetails.getBaselineOcpuUtilization());
            return UpdateInstanceShapeConfigDetails.BaselineOcpuUtilization.Baseline11;
        }
    }

}
