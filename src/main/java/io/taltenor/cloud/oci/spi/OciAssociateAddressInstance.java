/*
 * Attaches a previously pre-allocated public IP to an existing OCI compute instance. apply loads
 * the address record from AllocatedAddressService and checks it against this provider, the request
 * region and the request network. It then looks up the OCI public IP and refuses one that is
 * already assigned. Next it fetches the instance and assigns the IP to it, and only then clears
 * the record's expiry so the address is kept. The response reports the instance id, the normalized
 * region id, the trimmed availability domain and the assigned IP.
 */
package io.taltenor.cloud.oci.spi;

import com.oracle.bmc.Region;
import com.oracle.bmc.core.ComputeClient;
import com.oracle.bmc.core.ComputeWaiters;
import com.oracle.bmc.core.VirtualNetworkClient;
import com.oracle.bmc.core.model.Instance;
import com.oracle.bmc.core.model.PublicIp;
import com.oracle.bmc.retrier.RetryConfiguration;
import com.oracle.bmc.workrequests.WorkRequestClient;

import io.taltenor.cloud.AllocatedAddressService;
import io.taltenor.cloud.CloudProviderException;
import io.taltenor.cloud.domain.address.AllocatedAddress;
import io.taltenor.cloud.host.AssociateIpAddressCloudHostRequest;
import io.taltenor.cloud.host.AssociateIpAddressCloudHostResponse;
import io.taltenor.cloud.oci.OciUtilities;
import io.taltenor.cloud.oci.config.OciClientProvider;
import io.taltenor.cloud.spi.AssociateAddressInstance;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
@Slf4j
public class OciAssociateAddressInstance implements AssociateAddressInstance {

    private final OciClientProvider ociClientProvider;
    private final RetryConfiguration retryConfiguration;
    private final AllocatedAddressService addressService;
    /**
     * Provider name that a pre-allocated record must match, ignoring case, before it can be used
     * here.
     */
    private final String provider;

    public OciAssociateAddressInstance(OciClientProvider ociClientProvider,
                                       RetryConfiguration retryConfiguration,
                                       AllocatedAddressService addressService,
                                       @Value("${taltenor.provider.name}") String provider) {
        this.ociClientProvider = ociClientProvider;
        this.retryConfiguration = retryConfiguration;
        this.addressService = addressService;
        this.provider = provider;
    }

    /**
     * Each failed check or step ends the call with an exception. assignPublicIpAddress is reached
     * only after the record exists, all three Assert checks pass and the IP is not in the Assigned
     * state.
     */
    @Override
    public AssociateIpAddressCloudHostResponse apply(AssociateIpAddressCloudHostRequest request) {

        Region region = Region.fromRegionCodeOrId(request.getRegion());
        ComputeClient computeClient = ociClientProvider.getComputeClient(region);
        VirtualNetworkClient virtualNetworkClient = ociClientProvider.getVirtualNetworkClient(region);
        WorkRequestClient workRequestClient = ociClientProvider.getWorkRequestClient(region);
        // The waiters are built on the regional work-request client and handed to
        // OciUtilities.getInstance to fetch the instance.
        ComputeWaiters computeWaiters = computeClient.newWaiters(workRequestClient);

        // get the address that was pre-allocated
        AllocatedAddress allocatedAddress = addressService.get(request.getIpAddress())
                .orElseThrow(() -> new CloudProviderException(
                        "IP address %s has not been pre-allocated, unable to continue"
                                .formatted(request.getIpAddress())));

        // sanity
        Assert.isTrue(provider.equalsIgnoreCase(allocatedAddress.getProvider()),
                "IP %s is in the wrong provider %s"
                        .formatted(request.getIpAddress(), allocatedAddress.getProvider()));

        // Spring's Assert.isTrue throws IllegalArgumentException with the formatted message when
        // the condition is false. The region string is compared with the stored record's region,
        // ignoring case.
        Assert.isTrue(request.getRegion().equalsIgnoreCase(allocatedAddress.getRegion()),
                "IP %s is in the wrong region %s"
                        .formatted(request.getIpAddress(), allocatedAddress.getRegion()));

        // Uses equals on the request's network id, so that id must be non-null and equal to the
        // one given when the address was allocated.
        Assert.isTrue(request.getNetworkId().equals(allocatedAddress.getNetworkId()),
                "IP %s was pre-allocated for a different network"
                        .formatted(request.getIpAddress()));

        // grab the pre-allocated IP address
        PublicIp publicIp = OciUtilities.findPublicIpAddress(virtualNetworkClient, retryConfiguration, request.getIpAddress());

        // An IP in the Assigned state is rejected, not moved, so an address already held by
        // another host is left with it.
        if (PublicIp.LifecycleState.Assigned == publicIp.getLifecycleState()) {
            throw new CloudProviderException("IP %s is already assigned to another host"
                    .formatted(publicIp.getIpAddress()));
        }

        Instance instance;
        try {
            instance = OciUtilities.getInstance(computeWaiters, request.getInstanceId());
        } catch (Exception e) {
            // Any failure to fetch the instance becomes a CloudProviderException that names the
            // instance id.
            throw new CloudProviderException(String.format("Failed to get instance %s", request.getInstanceId()));
        }

        String ipAddress;

        try {
            // Uses the instance's own compartment id. The expiry is cleared only after this call
            // returns, so an IP whose assignment failed keeps its expiry and can still age out.
            ipAddress = OciUtilities.assignPublicIpAddress(computeClient,
                    virtualNetworkClient,
                    retryConfiguration,
                    instance.getCompartmentId(),
                    instance.getId(),
                    publicIp);
        } catch (Exception e) {
            throw new CloudProviderException("Error assigning ip to instance " + request, e);
        }

        // remove the cleanup expiration on the pre-allocated IP
        addressService.removeExpiration(allocatedAddress.getIp());
        log.debug("Updated address {}", allocatedAddress);

        // A null availability domain gives a null availabilityZone. Otherwise the first five
        // characters are dropped, so "Abcd:XYZ-AD-1" becomes "XYZ-AD-1". A value shorter than five
        // characters makes substring throw StringIndexOutOfBoundsException.
        String availabilityDomain = Optional.ofNullable(instance.getAvailabilityDomain())
                // this makes an assumption about the format of the domain name coming back from OCI
                .map(s -> s.substring(5))
                .orElse(null);

        // region is the normalized region id, and publicIp is the value returned by the assignment
        // call, not the address given in the request.
        return AssociateIpAddressCloudHostResponse.builder()
                .instanceId(instance.getId())
                .region(region.getRegionId())
                .availabilityZone(availabilityDomain)
                .publicIp(ipAddress)
                .build();
    }

}
