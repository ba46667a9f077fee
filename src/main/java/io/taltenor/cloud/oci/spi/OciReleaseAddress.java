/*
 * Releases a reserved OCI public IP and removes its stored address record. apply looks the address
 * up on the provider and in the address service, building a fallback record when none is stored,
 * and fills the response from that record. An address already gone on the provider counts as
 * success. An address that is still assigned is kept and has its expiration cleared. Otherwise the
 * public IP is deleted and the record dropped; a failed delete returns success false.
 */
package io.taltenor.cloud.oci.spi;

import com.oracle.bmc.Region;
import com.oracle.bmc.core.VirtualNetworkClient;
import com.oracle.bmc.core.model.PublicIp;
import com.oracle.bmc.core.requests.DeletePublicIpRequest;
import com.oracle.bmc.retrier.RetryConfiguration;

import io.taltenor.cloud.AllocatedAddressService;
import io.taltenor.cloud.CloudProviderException;
import io.taltenor.cloud.address.ReleaseAddressRequest;
import io.taltenor.cloud.address.ReleaseAddressResponse;
import io.taltenor.cloud.domain.address.AllocatedAddress;
import io.taltenor.cloud.oci.OciUtilities;
import io.taltenor.cloud.oci.config.OciClientProvider;
import io.taltenor.cloud.spi.ReleaseAddress;

import java.time.Instant;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class OciReleaseAddress implements ReleaseAddress {

	private final OciClientProvider ociClientProvider;
	private final RetryConfiguration retryConfiguration;
	private final AllocatedAddressService addressService;
	private final RetryTemplate retryTemplate;
	/**
	 * Provider name from taltenor.provider.name, written into a fallback record and so into the
	 * response.
	 */
	private final String provider;

	@Autowired
	OciReleaseAddress(final OciClientProvider ociClientProvider,
					  final RetryConfiguration retryConfiguration,
					  final AllocatedAddressService addressService,
					  final RetryTemplate retryTemplate,
					  @Value("${taltenor.provider.name}") String provider) {
		this.ociClientProvider = ociClientProvider;
		this.retryConfiguration = retryConfiguration;
		this.addressService = addressService;
		this.retryTemplate = retryTemplate;
		this.provider = provider;
	}


	@Override
	public ReleaseAddressResponse apply(ReleaseAddressRequest releaseAddressRequest) {
		log.debug("Releasing IP {}", releaseAddressRequest.getIp());

		final Region region = Region.fromRegionCodeOrId(releaseAddressRequest.getRegion());
		VirtualNetworkClient virtualNetworkClient = ociClientProvider.getVirtualNetworkClient(region);
		// An empty Optional means the provider has no public IP with this address.
		Optional<PublicIp> addressOptional = OciUtilities.getPublicIpAddressDetails(virtualNetworkClient, retryConfiguration, releaseAddressRequest.getIp());
		// The fallback record takes its fields from the request and stamps createdAt with the
		// current time. So the response's createdAt is the stored creation time only when a record
		// already existed.
		AllocatedAddress allocatedAddress = addressService.get(releaseAddressRequest.getIp())
				.orElseGet(() -> AllocatedAddress.builder()
						.ip(releaseAddressRequest.getIp())
						.networkId(releaseAddressRequest.getNetworkId())
						.createdAt(Instant.now())
						.provider(provider)
						.region(releaseAddressRequest.getRegion())
						.build());

		ReleaseAddressResponse.ReleaseAddressResponseBuilder<?, ?> responseBuilder = ReleaseAddressResponse.builder()
				.region(allocatedAddress.getRegion())
				.ip(allocatedAddress.getIp())
				.provider(allocatedAddress.getProvider())
				.networkId(allocatedAddress.getNetworkId())
				.createdAt(allocatedAddress.getCreatedAt());

		// The address is already released on the provider, so deleting the record and reporting
		// success makes repeated release calls for the same IP harmless.
		if (addressOptional.isEmpty()) {
			log.debug("Address {} already gone, nothing to do", releaseAddressRequest.getIp());
			addressService.delete(releaseAddressRequest.getIp());
			return responseBuilder
					.success(true)
					.build();
		}

		PublicIp address = addressOptional.get();
		log.trace("Found Public IP {}", address);

		// An assigned address is in use, so it is not deleted. Its expiration is cleared, and the
		// exception tells the caller that the release did not happen.
		if (PublicIp.LifecycleState.Assigned == address.getLifecycleState()) {
			addressService.removeExpiration(address.getIpAddress());
			throw new CloudProviderException("IP %s is still assigned, removed expiration".formatted(address.getIpAddress()));
		}

		// Delete Public IP
		try {
			DeletePublicIpRequest deletePublicIpRequest = DeletePublicIpRequest.builder()
					.publicIpId(address.getId())
					.retryConfiguration(retryConfiguration).build();

			log.debug("Deleting reserved IP address {}", address);
			// If the delete throws, the record is left in place and the failure is reported as
			// success false instead of an exception.
			virtualNetworkClient.deletePublicIp(deletePublicIpRequest);
			log.debug("Deleted reserved IP address {}", address);
			addressService.delete(address.getIpAddress());
			return responseBuilder.success(true).build();
		}
		catch(Exception e) {
			log.error("Unable to release IP address {}", address.getIpAddress(), e);
			return responseBuilder
					.success(false)
					.build();
		}
	}

}
