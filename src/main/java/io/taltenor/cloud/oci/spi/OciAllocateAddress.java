/*
 * Reserves a new public IP address in the requested OCI region and records it as a pre-allocated
 * address with an expiry time. apply reads OCI credentials from SecretManager, resolves the
 * region, gets a VirtualNetworkClient for it, and reserves the IP through OciUtilities in the
 * compartment named by the credentials. Every field of the returned AllocateAddressResponse is
 * copied from the stored AllocatedAddress record, not from the OCI response.
 */
package io.taltenor.cloud.oci.spi;

import com.aventrix.jnanoid.jnanoid.NanoIdUtils;
import com.oracle.bmc.Region;
import com.oracle.bmc.core.VirtualNetworkClient;
import com.oracle.bmc.core.model.CreatePublicIpDetails;
import com.oracle.bmc.core.model.PublicIp;
import com.oracle.bmc.retrier.RetryConfiguration;

import io.taltenor.cloud.AllocatedAddressService;
import io.taltenor.cloud.CloudProviderException;
import io.taltenor.cloud.address.AllocateAddressRequest;
import io.taltenor.cloud.address.AllocateAddressResponse;
import io.taltenor.cloud.domain.address.AllocatedAddress;
import io.taltenor.cloud.oci.OciUtilities;
import io.taltenor.cloud.oci.config.OciClientProvider;
import io.taltenor.cloud.oci.config.SecretManager;
import io.taltenor.cloud.spi.AllocateAddress;

import java.time.Duration;
import java.time.Instant;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class OciAllocateAddress implements AllocateAddress {

    private final OciClientProvider ociClientProvider;
    private final RetryConfiguration retryConfiguration;
    private final SecretManager secretManager;
    private final AllocatedAddressService addressService;
    /**
     * How long a newly reserved address stays pre-allocated before its record expires. Spring
     * parses the property as an ISO-8601 duration and uses P30D when the property is absent.
     */
    private final Duration keepPreAllocatedAddressPeriod;
    /**
     * Provider name written onto every stored address record.
     */
    private final String provider;

    public OciAllocateAddress(OciClientProvider ociClientProvider,
                              RetryConfiguration retryConfiguration,
                              SecretManager secretManager,
                              AllocatedAddressService addressService,
                              @Value("${taltenor.provider.address.preallocation-period:P30D}") Duration keepPreAllocatedAddressPeriod,
                              @Value("${taltenor.provider.name}") String provider) {
        this.ociClientProvider = ociClientProvider;
        this.retryConfiguration = retryConfiguration;
        this.secretManager = secretManager;
        this.addressService = addressService;
        this.keepPreAllocatedAddressPeriod = keepPreAllocatedAddressPeriod;
        this.provider = provider;
    }

    /**
     * Throws IllegalArgumentException before any OCI call when no secret can be read. The
     * compartment id from that secret decides where the IP is reserved.
     */
    @Override
    public AllocateAddressResponse apply(AllocateAddressRequest allocateAddressRequest) {

        // grab the credentials - this will never be null
        SecretManager.OciCredentials credentials = secretManager.getSecret()
                .orElseThrow(() -> new IllegalArgumentException("Unable to read secret for OCI from Secrets Manager"));

        // fromRegionCodeOrId accepts either a short region code or a full region id. The record
        // later stores region.getRegionId(), so both input forms are saved as the full id.
        Region region = Region.fromRegionCodeOrId(allocateAddressRequest.getRegion());
        VirtualNetworkClient virtualNetworkClient = ociClientProvider.getVirtualNetworkClient(region);

        PublicIp publicIP;
        try {
            // Lifetime.Reserved makes a reserved public IP that exists apart from any instance, so
            // it can be held until an instance is associated with it. A fresh random NanoId is
            // passed on each call. Any failure is rethrown as CloudProviderException with the
            // original exception as its cause.
            publicIP = OciUtilities.reservePublicIPAddress(virtualNetworkClient,
                    retryConfiguration,
                    credentials.getCompartmentId(),
                    NanoIdUtils.randomNanoId(),
                    region,
                    CreatePublicIpDetails.Lifetime.Reserved);
        } catch (Exception e) {
            throw new CloudProviderException("Failed to allocate a static IP", e);
        }

        // expiresAt is the current time plus the configured period. With the default P30D,
        // toMillis gives 30 × 86,400,000 = 2,592,000,000 ms ahead. OciAssociateAddressInstance
        // clears this expiry once the IP is assigned, so only addresses that are never used keep
        // it.
        AllocatedAddress address = addressService.add(AllocatedAddress.builder()
                .ip(publicIP.getIpAddress())
                .networkId(allocateAddressRequest.getNetworkId())
                .provider(provider)
                .region(region.getRegionId())
                .expiresAt(Instant.now().plusMillis(keepPreAllocatedAddressPeriod.toMillis()))
                .build());
        log.debug("Stored address {}", address);

        // createdAt is not set on the builder above, so it is read from the record that
        // addressService.add returned.
        return AllocateAddressResponse.builder()
                .region(address.getRegion())
                .provider(address.getProvider())
                .networkId(address.getNetworkId())
                .ip(address.getIp())
                .createdAt(address.getCreatedAt())
                .expiresAt(address.getExpiresAt())
                .build();
    }

}
