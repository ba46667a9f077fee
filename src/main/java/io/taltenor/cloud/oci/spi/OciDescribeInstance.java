/*
 * Reads one OCI compute instance and turns it into a provider-neutral DescribeCloudHostResponse.
 * apply builds the regional compute, block-storage, work-request and network clients, fetches the
 * instance, then looks up its VNIC and boot volume, either of which may be absent. The shape
 * configuration supplies the CPU and memory text, and getStatus folds OCI lifecycle states into
 * the response statuses. Any failure during the lookups or the mapping is rethrown as
 * CloudProviderException, with the request in its message.
 */
package io.taltenor.cloud.oci.spi;

import com.oracle.bmc.Region;
import com.oracle.bmc.core.BlockstorageClient;
import com.oracle.bmc.core.ComputeClient;
import com.oracle.bmc.core.ComputeWaiters;
import com.oracle.bmc.core.VirtualNetworkClient;
import com.oracle.bmc.core.model.BootVolume;
import com.oracle.bmc.core.model.Instance;
import com.oracle.bmc.core.model.Vnic;
import com.oracle.bmc.workrequests.WorkRequestClient;

import io.taltenor.cloud.CloudProviderException;
import io.taltenor.cloud.host.DescribeCloudHostRequest;
import io.taltenor.cloud.host.DescribeCloudHostResponse;
import io.taltenor.cloud.oci.OciUtilities;
import io.taltenor.cloud.oci.config.OciClientProvider;
import io.taltenor.cloud.spi.DescribeInstance;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class OciDescribeInstance implements DescribeInstance {

    private final OciClientProvider ociClientProvider;

    @Autowired
    OciDescribeInstance(OciClientProvider ociClientProvider) {
        this.ociClientProvider = ociClientProvider;
    }

    /**
     * Region and client setup happen outside the try, so exceptions from those steps propagate as
     * thrown and are not wrapped in CloudProviderException.
     */
    @Override
    public DescribeCloudHostResponse apply(DescribeCloudHostRequest request) {

        log.debug("Describing instance {}", request.getInstanceId());
        Region region = Region.fromRegionCodeOrId(request.getRegion());
        final ComputeClient computeClient = ociClientProvider.getComputeClient(region);
        final BlockstorageClient blockstorageClient = ociClientProvider.getBlockStorageClient(region);

        WorkRequestClient workRequestClient = ociClientProvider.getWorkRequestClient(region);
        final ComputeWaiters computeWaiters = computeClient.newWaiters(workRequestClient);

        VirtualNetworkClient virtualNetworkClient = ociClientProvider.getVirtualNetworkClient(region);
        try {
            log.info("Submitting describe request for instance id : {}", request.getInstanceId());
            final Instance instance = OciUtilities.getInstance(computeWaiters, request.getInstanceId());
            log.info("Describe successful for OCI instance with provider instance id : {}", request.getInstanceId());
            // The VNIC and boot volume are Optional. When either is missing, the public IP,
            // private IP and disk size become null, and subnetId becomes an empty string.
            Optional<Vnic> vnic = OciUtilities.getInstanceVnic(computeClient, virtualNetworkClient,
                    instance.getCompartmentId(),
                    instance.getId(),
                    region);
            Optional<BootVolume> bootVolume = OciUtilities.getBootVolume(computeClient, blockstorageClient,
                    instance.getCompartmentId(),
                    instance.getAvailabilityDomain(),
                    instance.getId());

            // For example, 2.0 OCPUs gives "2.0 vCPUs", 16.0 GB of memory gives "16.0 GB", and a
            // 50 GB boot volume gives "50 GB". Map.of rejects null values with
            // NullPointerException, so the optional extras fall back to "". A null compartment id
            // or availability domain still throws here, and the catch wraps it.
            return DescribeCloudHostResponse.builder()
                    .instanceId(instance.getId())
                    .instanceType(instance.getShape())
                    .name(instance.getDisplayName())
                    .publicIpAddress(vnic.map(Vnic::getPublicIp).orElse(null))
                    .privateIpAddress(vnic.map(Vnic::getPrivateIp).orElse(null))

                    .region(region.getRegionId())
                    .availabilityZone(instance.getAvailabilityDomain().substring(5))
                    .status(getStatus(instance.getLifecycleState()))
                    .cores("%s vCPUs".formatted(instance.getShapeConfig().getOcpus()))
                    .memorySize("%s GB".formatted(instance.getShapeConfig().getMemoryInGBs()))
                    .diskSize(bootVolume.map(BootVolume::getSizeInGBs)
                            .map("%s GB"::formatted)
                            .orElse(null))
                    .extra(Map.of("compartmentId", instance.getCompartmentId(),
                            "subnetId", vnic.map(Vnic::getSubnetId).orElse(""),
                            "baselineOcpuUtilization", Objects.requireNonNullElse(instance.getShapeConfig().getBaselineOcpuUtilization(), ""),
                            "processorDescription", Objects.requireNonNullElse(instance.getShapeConfig().getProcessorDescription(), "")))
                    .build();
        }catch(Exception e) {
            throw new CloudProviderException("Error describing instance " + request, e);
        }
    }

    /**
     * Transitional states are grouped with the state they lead to, so Terminating reports
     * TERMINATED and Stopping reports STOPPED. Any state without a case reports UNKNOWN, and a
     * null state makes the switch throw NullPointerException.
     */
    private DescribeCloudHostResponse.Status getStatus(Instance.LifecycleState lifecycleState) {
        DescribeCloudHostResponse.Status status;
        switch (lifecycleState) {
            case Starting:
            case Provisioning:
            case Moving:
                status = DescribeCloudHostResponse.Status.STARTING;
                break;
            case Terminating:
            case Terminated:
                status = DescribeCloudHostResponse.Status.TERMINATED;
                break;
            case Running:
                status = DescribeCloudHostResponse.Status.RUNNING;
                break;
            case Stopped:
            case Stopping:
                status = DescribeCloudHostResponse.Status.STOPPED;
                break;
            default:
                status = DescribeCloudHostResponse.Status.UNKNOWN;
        }
        return status;
    }
}
