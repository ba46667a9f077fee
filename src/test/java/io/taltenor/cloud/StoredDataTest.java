package io.taltenor.cloud;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltenor.cloud.domain.address.AllocatedAddress;
import io.taltenor.cloud.host.CloudHostRequest.HostType;
import io.taltenor.cloud.oci.OciProviderServiceApplication;
import io.taltenor.cloud.oci.config.DynamoDBClientProvider;
import io.taltenor.cloud.oci.config.SecretManager;
import io.taltenor.cloud.oci.domain.host.OciHostDetails;
import io.taltenor.cloud.oci.domain.region.OciRegionDetails;
import io.taltenor.common.util.cloud.aws.dynamodb.BaseRepository;
import io.taltenor.common.util.cloud.secretmanager.SecretManagerTemplate;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The stored data the jobs rest on, read through the real classes from the stand-ins.
 */
@SpringBootTest(classes = OciProviderServiceApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "taltenor.address.cleanup-period=PT1H")
class StoredDataTest {

    @Autowired DynamoDBClientProvider dynamoDBClientProvider;
    @Autowired HostSizeDetailsCache hostSizeDetailsCache;
    @Autowired RegionDetailsCache<OciRegionDetails> regionCache;
    @Autowired AllocatedAddressService addressService;
    @Autowired SecretManager secretManager;
    @Autowired SecretManagerTemplate secretManagerTemplate;

    private HostDetailsCache<OciHostDetails> hostDetailsCache(boolean sizeRequired, boolean fallbackToDefault) {
        ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return new HostDetailsCache<>(() -> new BaseRepository<>(dynamoDBClientProvider::getClient, OciHostDetails.class, objectMapper).getAll(),
                hostSizeDetailsCache, sizeRequired, fallbackToDefault);
    }

    @Test
    void hostDetailsFollowTheSizeRules() {
        var cache = hostDetailsCache(false, true);
        var large = cache.getByHostTypeAndSize(HostType.EdgeRouter, "LARGE").orElseThrow();
        assertThat(large.getName()).isEqualTo("edge-router-large");
        assertThat(large.getInstanceType("us-ashburn-1")).containsExactly("VM.Standard2.2");
        assertThat(large.getInstanceType("ap-tokyo-1")).isEmpty();

        // EdgeRouter's default size comes from the host-size table
        var medium = cache.getByHostTypeAndSize(HostType.EdgeRouter, "").orElseThrow();
        assertThat(medium.getSize()).isEqualTo("medium");
        assertThat(medium.isDefaultSize()).isTrue();
        assertThat(medium.getCpus()).isEqualTo(2f);
        assertThat(medium.getBaselineOcpuUtilization()).isEqualTo("Baseline12");
        assertThat(hostDetailsCache(false, false).getByHostTypeAndSize(HostType.EdgeRouter, null)).contains(medium);

        // the table names no size for NetworkController: the entry marked "default", where allowed
        assertThat(cache.getByHostTypeAndSize(HostType.NetworkController, null).map(OciHostDetails::getName)).contains("network-controller");
        assertThat(hostDetailsCache(false, false).getByHostTypeAndSize(HostType.NetworkController, null)).isEmpty();

        assertThat(hostDetailsCache(true, true).getByHostTypeAndSize(HostType.EdgeRouter, " ")).isEmpty();
        assertThat(cache.getByHostTypeAndSize(HostType.NetworkController, "medium")).isEmpty();
    }

    @Test
    void regionsAreReadFromTheRegionTable() {
        var ashburn = regionCache.getRegion("us-ashburn-1").orElseThrow();
        assertThat(ashburn.getSubnetId()).isEqualTo("ocid1.subnet.oc1.iad.edge");
        assertThat(ashburn.getAvailabilityZones()).hasSize(3);
        assertThat(ashburn.getAvailabilityZones().get(0).getLocationCode()).isEqualTo("Abcd:US-ASHBURN-AD-1");
        assertThat(regionCache.getRegion("ap-tokyo-1")).isEmpty();
        assertThat(regionCache.getAllRegions()).extracting(OciRegionDetails::getLocationCode)
                .containsExactlyInAnyOrder("us-ashburn-1", "eu-frankfurt-1");
    }

    @Test
    void addressesAreStoredWithTheirExpiration() {
        // every repository works through the one DynamoDB client
        assertThat(dynamoDBClientProvider.getClient()).isSameAs(dynamoDBClientProvider.getClient());

        String ip = "198.51.100." + (int) (Math.random() * 250);
        UUID networkId = UUID.randomUUID();
        var added = addressService.add(AllocatedAddress.builder().ip(ip).networkId(networkId).provider("OCI").region("us-ashburn-1").build());
        var stored = addressService.get(ip).orElseThrow();
        assertThat(stored).isEqualTo(added);
        assertThat(stored.getCreatedAt()).isCloseTo(Instant.now(), within(5, ChronoUnit.SECONDS));
        assertThat(stored.getNetworkId()).isEqualTo(networkId);
        assertThat(stored.getExpiresAt()).isNull();

        addressService.expire(stored);
        assertThat(addressService.get(ip).orElseThrow().getExpiresAt())
                .isCloseTo(Instant.now().plus(Duration.ofHours(3)), within(5, ChronoUnit.SECONDS));

        Instant past = Instant.now().minusSeconds(60).truncatedTo(ChronoUnit.MILLIS);
        addressService.expire(stored, past);
        assertThat(addressService.get(ip).orElseThrow().getExpiresAt()).isEqualTo(past);
        assertThat(addressService.getExpired()).extracting(AllocatedAddress::getIp).contains(ip);

        addressService.removeExpiration(ip);
        assertThat(addressService.get(ip).orElseThrow().getExpiresAt()).isNull();
        assertThat(addressService.get(ip).orElseThrow().getCreatedAt()).isEqualTo(stored.getCreatedAt());
        assertThat(addressService.getExpired()).extracting(AllocatedAddress::getIp).doesNotContain(ip);

        addressService.delete(ip);
        assertThat(addressService.get(ip)).isEmpty();
    }

    @Test
    void ociCredentialsComeFromTheSecret() {
        var credentials = secretManager.getSecret().orElseThrow();
        assertThat(credentials.getTenancy()).isEqualTo("ocid1.tenancy.oc1..stubtenancy");
        assertThat(credentials.getUser()).isEqualTo("ocid1.user.oc1..stubuser");
        assertThat(credentials.getFingerPrint()).matches("([0-9a-f]{2}:){15}[0-9a-f]{2}");
        assertThat(credentials.getPrivateKey()).startsWith("-----BEGIN PRIVATE KEY-----");
        assertThat(credentials.getCompartmentId()).isEqualTo("ocid1.compartment.oc1..stubcompartment");

        assertThat(new SecretManager(secretManagerTemplate, "no-such-application").getSecret()).isEmpty();
    }
}
