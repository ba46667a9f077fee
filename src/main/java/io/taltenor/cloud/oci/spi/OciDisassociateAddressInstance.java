/*
 * Detaches the public IP address from an OCI compute instance and marks the matching stored
 * address record as expired. apply builds the region's compute, network and work-request clients
 * and fetches the instance. It then hands off to unassignPublicIpAddress, which finds the
 * instance's current public address, clears its private IP binding on the provider and expires the
 * record. The response carries the instance id, the region and a shortened availability domain.
 */
package io.taltenor.cloud.oci.spi;

import com.oracle.bmc.Region;
import com.oracle.bmc.core.ComputeClient;
import com.oracle.bmc.core.ComputeWaiters;
import com.oracle.bmc.core.VirtualNetworkClient;
import com.oracle.bmc.core.model.Instance;
import com.oracle.bmc.core.model.PublicIp;
import com.oracle.bmc.core.model.UpdatePublicIpDetails;
import com.oracle.bmc.core.requests.UpdatePublicIpRequest;
import com.oracle.bmc.retrier.RetryConfiguration;
import com.oracle.bmc.workrequests.WorkRequestClient;

import io.taltenor.cloud.AllocatedAddressService;
import io.taltenor.cloud.CloudProviderException;
import io.taltenor.cloud.domain.address.AllocatedAddress;
import io.taltenor.cloud.host.DisassociateIpAddressCloudHostRequest;
import io.taltenor.cloud.host.DisassociateIpAddressCloudHostResponse;
import io.taltenor.cloud.oci.OciUtilities;
import io.taltenor.cloud.oci.config.OciClientProvider;
import io.taltenor.cloud.spi.DisassociateAddressInstance;

import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class OciDisassociateAddressInstance implements DisassociateAddressInstance {

	private final OciClientProvider ociClientProvider;
	private final RetryConfiguration retryConfiguration;
	private final AllocatedAddressService addressService;
	/**
	 * Provider name from the taltenor.provider.name property; in this class it is used only when a
	 * fallback address record has to be built.
	 */
	private final String provider;

	public OciDisassociateAddressInstance(OciClientProvider ociClientProvider,
			RetryConfiguration retryConfiguration,
			AllocatedAddressService addressService,
			@Value("${taltenor.provider.name}") String provider) {
		this.ociClientProvider = ociClientProvider;
		this.retryConfiguration = retryConfiguration;
		this.addressService = addressService;
		this.provider = provider;
	}

	@Override
	public DisassociateIpAddressCloudHostResponse apply(DisassociateIpAddressCloudHostRequest disassociateIpAddressCloudHostRequest) {
		Region region = Region.fromRegionCodeOrId(disassociateIpAddressCloudHostRequest.getRegion());
		ComputeClient computeClient = ociClientProvider.getComputeClient(region);
		VirtualNetworkClient virtualNetworkClient = ociClientProvider.getVirtualNetworkClient(region);
		WorkRequestClient workRequestClient = ociClientProvider.getWorkRequestClient(region);

		ComputeWaiters computeWaiters = computeClient.newWaiters(workRequestClient);

		// get instance
		Instance instance;
		try {
			// The waiters built from the compute and work-request clients are passed in. Any
			// exception thrown while fetching becomes a CloudProviderException whose message names
			// only the instance id.
			instance = OciUtilities.getInstance(computeWaiters, disassociateIpAddressCloudHostRequest.getInstanceId());
		} catch (Exception e) {
			throw new CloudProviderException(String.format("Failed to get instance %s", disassociateIpAddressCloudHostRequest.getInstanceId()));
		}

		// disassociate public ip address with instance
		unassignPublicIpAddress(computeClient, virtualNetworkClient, instance, disassociateIpAddressCloudHostRequest.getNetworkId());

		// build response
		String availabilityDomain = Optional.ofNullable(instance.getAvailabilityDomain())
				.map(s -> s.substring(5))
				.orElse(null);

		// availabilityZone takes the availability domain with its first five characters removed,
		// so a domain "Abcd:PHX-AD-1" becomes "PHX-AD-1". A null domain gives null. A domain under
		// five characters would throw StringIndexOutOfBoundsException after the address has
		// already been unassigned.
		return DisassociateIpAddressCloudHostResponse.builder()
				.instanceId(instance.getId())
				.region(region.getRegionId())
				.availabilityZone(availabilityDomain)
				.build();

	}


	private void unassignPublicIpAddress(ComputeClient computeClient, VirtualNetworkClient virtualNetworkClient,
			Instance instance,
			UUID networkId) {

		// The region is read from the instance itself rather than from the request, and it is used
		// only for the address lookup.
		Region region = Region.fromRegionCodeOrId(instance.getRegion());

		// Lookup, update and expiry share one try, so a failure at any step is rethrown as
		// CloudProviderException with the original cause. If the update call throws, the record is
		// not expired.
		try {
			//get existing IP address to disassociate & release
			String currentIpAddress = OciUtilities.getInstanceIpAddress(computeClient,virtualNetworkClient,
					instance.getCompartmentId(),instance.getId(), region);

			PublicIp publicIp = OciUtilities.findPublicIpAddress(virtualNetworkClient, retryConfiguration, currentIpAddress);
			// An empty private IP id unassigns the address. This is the only step in this method
			// that changes the address on the provider side.
			UpdatePublicIpRequest updatePublicIpRequest = UpdatePublicIpRequest.builder()
					.publicIpId(publicIp.getId())
					.updatePublicIpDetails(UpdatePublicIpDetails.builder().privateIpId("").build())
					.retryConfiguration(retryConfiguration).build();
			virtualNetworkClient.updatePublicIp(updatePublicIpRequest);

			// When the address has no stored record, a new one is built from the given network id,
			// the configured provider name and the instance's region, so expiry still runs; no
			// creation time is set on it.
			AllocatedAddress allocatedAddress = addressService.get(currentIpAddress)
					.orElseGet(() -> AllocatedAddress.builder()
							.ip(currentIpAddress)
							.networkId(networkId)
							.provider(provider)
							.region(instance.getRegion())
							.build());

			// Expiry runs only after updatePublicIp has returned without throwing.
			addressService.expire(allocatedAddress);
			log.debug("Expired address {}", allocatedAddress);
		}
		catch(Exception e) {
			throw new CloudProviderException("Failed to unassign address of instance %s".formatted(instance.getId()), e);
		}

	}


}
