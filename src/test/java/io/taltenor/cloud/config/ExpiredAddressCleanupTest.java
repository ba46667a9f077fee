package io.taltenor.cloud.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.amazonaws.services.dynamodbv2.AcquireLockOptions;

import io.taltenor.cloud.AllocatedAddressService;
import io.taltenor.cloud.oci.OciProviderServiceApplication;
import io.taltenor.common.util.cloud.aws.lock.DynamoDBLockFactory;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;

@SpringBootTest(classes = OciProviderServiceApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "taltenor.address.cleanup-period=PT1H")
@SuppressWarnings("unchecked")
class ExpiredAddressCleanupTest {

    @Autowired ExpiredAddressCleanup cleanup;
    @Autowired AllocatedAddressService addressService;
    @Autowired DynamoDBLockFactory lockFactory;
    @Autowired TestRestTemplate rest;
    @Value("${oci.endpoint}") String ociEndpoint;

    private final UUID networkId = UUID.randomUUID();

    private String allocate() {
        return (String) rest.postForObject("/addresses/allocate", Map.of("region", "us-ashburn-1", "networkId", networkId), Map.class).get("ip");
    }

    private void expire(String ip) {
        addressService.expire(addressService.get(ip).orElseThrow(), Instant.now().minusSeconds(1));
    }

    private Map<String, Object> publicIp(String ip) {
        var response = rest.postForEntity(ociEndpoint + "/20160918/publicIps/actions/getByIpAddress", Map.of("ipAddress", ip), Map.class);
        return response.getStatusCode() == HttpStatus.NOT_FOUND ? null : response.getBody();
    }

    @Test
    void aRoundReleasesExpiredAddressesThatNoHostHolds() throws Exception {
        String expired = allocate();
        expire(expired);
        String current = allocate();
        String held = (String) rest.postForObject("/hosts/launch", Map.of("region", "us-ashburn-1", "name", "held",
                "hostType", "EdgeRouter", "networkId", networkId), Map.class).get("ipAddress");
        expire(held);

        cleanup.releaseExpiredAddresses();

        assertThat(publicIp(expired)).isNull();
        assertThat(addressService.get(expired)).isEmpty();
        assertThat(publicIp(current)).containsEntry("lifecycleState", "AVAILABLE");
        assertThat(addressService.get(current).orElseThrow().getExpiresAt()).isAfter(Instant.now());
        assertThat(publicIp(held)).containsEntry("lifecycleState", "ASSIGNED");
        assertThat(addressService.get(held).orElseThrow().getExpiresAt()).isNull();
    }

    @Test
    void aRoundIsSkippedWhileAnotherInstanceHoldsTheLock() throws Exception {
        String expired = allocate();
        expire(expired);
        try (var otherInstance = lockFactory.newLockClient()) {
            var lock = otherInstance.tryAcquireLock(AcquireLockOptions.builder("expired-addresses").build()).orElseThrow();
            cleanup.releaseExpiredAddresses();
            otherInstance.releaseLock(lock);
        }
        assertThat(publicIp(expired)).isNotNull();
        assertThat(addressService.get(expired)).isPresent();

        cleanup.releaseExpiredAddresses();
        assertThat(addressService.get(expired)).isEmpty();
    }
}
