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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Each getter builds a new client and reads the OCI secret again, so a changed secret applies to
 * the next client built. Nothing here caches or closes the clients.
 */
@Component
public class OciClientProvider {

    private final SecretManager secretManager;

    @Autowired
    public OciClientProvider(SecretManager secretManager){
        this.secretManager = secretManager;
    }

    /**
     * Region.fromRegionCode rejects codes the SDK does not know, so a bad region string fails
     * before any client is built.
     */
    public VirtualNetworkClient getVirtualNetworkClient(String regionCode){
        return getVirtualNetworkClient(Region.fromRegionCode(regionCode));
    }

    /**
     * Stream warnings are turned off for the network client only; the other clients keep the SDK
     * default.
     */
    public VirtualNetworkClient getVirtualNetworkClient(Region region){
        return VirtualNetworkClient.builder()
                .region(region)
                .isStreamWarningEnabled(false)
                .build(getCredentials());
    }

    public ComputeClient getComputeClient(String regionCode){
        return getComputeClient(Region.fromRegionCode(regionCode));
    }

    public ComputeClient getComputeClient(Region region){
        return ComputeClient.builder()
                .region(region)
                .build(getCredentials());
    }

    public BlockstorageClient getBlockStorageClient(Region region){
        return BlockstorageClient.builder()
                .region(region)
                .build(getCredentials());
    }

    public MarketplaceClient getMarketplaceClient(String regionCode) {
        return getMarketplaceClient(Region.fromRegionCode(regionCode));
    }

    public MarketplaceClient getMarketplaceClient(Region region){
        return MarketplaceClient.builder()
                .region(region)
                .build(getCredentials());
    }

    public WorkRequestClient getWorkRequestClient(String region) {
        return getWorkRequestClient(Region.fromRegionCode(region));
    }

    public WorkRequestClient getWorkRequestClient(Region region){
        return WorkRequestClient.builder()
                .region(region)
                .build(getCredentials());
    }

    public IdentityClient getIdentityClient(Region region){
        return IdentityClient.builder()
                .region(region)
                .build(getCredentials());
    }

    /**
     * Runs on every client build, so every build makes one secret lookup; there is no cache.
     */
    private AuthenticationDetailsProvider getCredentials(){
        try {
            // An absent secret, a missing OCI_CREDENTIALS entry or unparseable JSON all end up
            // here as an empty Optional.
            var ociCredentials = secretManager.getSecret().orElseThrow(() -> new IllegalStateException("Unable to get OCI credentials from SecretsManager"));
            return SimpleAuthenticationDetailsProvider.builder()
                    .tenantId(ociCredentials.getTenancy())
                    .userId(ociCredentials.getUser())
                    .fingerprint(ociCredentials.getFingerPrint())
                    .privateKeySupplier(new StringPrivateKeySupplier(ociCredentials.getPrivateKey()))
                    .build();
        } catch (Exception e) {
            // Every failure, including the missing-secret one above, comes out as
            // IllegalStateException with the cause kept, so callers need to handle only this type.
            throw new IllegalStateException(String.format("Unable to read credentials for OCI handler; reason : %s", e.getMessage()), e);
        }
    }
}
