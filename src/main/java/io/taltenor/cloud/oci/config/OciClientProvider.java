/*
 * Builds Oracle Cloud SDK clients for networking, compute, block storage, marketplace, work
 * requests and identity, one new client per call. Each builder method sets the region and signs
 * with credentials fetched fresh from SecretManager through getCredentials. If an endpoint
 * override is configured, it then replaces the region's endpoint on the built client. The String
 * overloads only turn a region code into a Region and delegate. Callers own the returned clients
 * and close them, as the instance type loader does with try-with-resources.
 */
package io.taltenor.cloud.oci.config;

import com.oracle.bmc.Region;
import com.oracle.bmc.auth.AuthenticationDetailsProvider;
import com.oracle.bmc.auth.SimpleAuthenticationDetailsProvider;
import com.oracle.bmc.auth.StringPrivateKeySupplier;
import com.oracle.bmc.core.BlockstorageClient;
import com.oracle.bmc.core.ComputeClient;
import com.oracle.bmc.core.VirtualNetworkClient;
import com.oracle.bmc.identity.IdentityClient;
import com.oracle.bmc.marketplace.MarketplaceClient;
import com.oracle.bmc.workrequests.WorkRequestClient;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class OciClientProvider {

    private final SecretManager secretManager;
    /**
     * When oci.endpoint is set, every client is pointed at it instead of its region's endpoint.
     */
    private final Optional<String> endpoint;

    @Autowired
    public OciClientProvider(SecretManager secretManager, @Value("${oci.endpoint:}") String endpoint){
        this.secretManager = secretManager;
        // The property defaults to an empty string, so Optional.of never sees null; an empty or
        // blank value becomes an empty Optional and leaves the region endpoints in place.
        this.endpoint = Optional.of(endpoint).filter(StringUtils::isNotBlank);
    }

    public VirtualNetworkClient getVirtualNetworkClient(String regionCode){
        return getVirtualNetworkClient(Region.fromRegionCode(regionCode));
    }

    /**
     * Only this client turns off the SDK's stream warning; the others keep the builder default.
     */
    public VirtualNetworkClient getVirtualNetworkClient(Region region){
        VirtualNetworkClient client = VirtualNetworkClient.builder()
                .region(region)
                .isStreamWarningEnabled(false)
                .build(getCredentials());
        // Applied after build, so the override wins over the endpoint derived from the region;
        // with oci.endpoint unset nothing changes.
        endpoint.ifPresent(client::setEndpoint);
        return client;
    }

    public ComputeClient getComputeClient(String regionCode){
        return getComputeClient(Region.fromRegionCode(regionCode));
    }

    public ComputeClient getComputeClient(Region region){
        ComputeClient client = ComputeClient.builder()
                .region(region)
                .build(getCredentials());
        endpoint.ifPresent(client::setEndpoint);
        return client;
    }

    public BlockstorageClient getBlockStorageClient(Region region){
        BlockstorageClient client = BlockstorageClient.builder()
                .region(region)
                .build(getCredentials());
        endpoint.ifPresent(client::setEndpoint);
        return client;
    }

    public MarketplaceClient getMarketplaceClient(String regionCode) {
        return getMarketplaceClient(Region.fromRegionCode(regionCode));
    }

    public MarketplaceClient getMarketplaceClient(Region region){
        MarketplaceClient client = MarketplaceClient.builder()
                .region(region)
                .build(getCredentials());
        endpoint.ifPresent(client::setEndpoint);
        return client;
    }

    public WorkRequestClient getWorkRequestClient(String region) {
        return getWorkRequestClient(Region.fromRegionCode(region));
    }

    public WorkRequestClient getWorkRequestClient(Region region){
        WorkRequestClient client = WorkRequestClient.builder()
                .region(region)
                .build(getCredentials());
        endpoint.ifPresent(client::setEndpoint);
        return client;
    }

    public IdentityClient getIdentityClient(Region region){
        IdentityClient client = IdentityClient.builder()
                .region(region)
                .build(getCredentials());
        endpoint.ifPresent(client::setEndpoint);
        return client;
    }

    /**
     * Reads the secret on every call, so each new client sees the currently stored credentials,
     * and a missing secret fails the client build rather than a later request.
     */
    private AuthenticationDetailsProvider getCredentials(){
        try {
            var ociCredentials = secretManager.getSecret().orElseThrow(() -> new IllegalStateException("Unable to get OCI credentials from SecretsManager"));
            return SimpleAuthenticationDetailsProvider.builder()
                    .tenantId(ociCredentials.getTenancy())
                    .userId(ociCredentials.getUser())
                    .fingerprint(ociCredentials.getFingerPrint())
                    .privateKeySupplier(new StringPrivateKeySupplier(ociCredentials.getPrivateKey()))
                    .build();
        } catch (Exception e) {
            // Catches everything, including the IllegalStateException thrown just above, so a
            // missing secret surfaces as an IllegalStateException whose message wraps the inner
            // message.
            throw new IllegalStateException(String.format("Unable to read credentials for OCI handler; reason : %s", e.getMessage()), e);
        }
    }
}
