package io.taltenor.cloud.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import io.taltenor.cloud.AllocatedAddressService;
import io.taltenor.cloud.oci.OciProviderServiceApplication;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Every job over HTTP on the running service, against the OCI, DynamoDB and Secrets Manager
 * stand-ins.
 */
@SpringBootTest(classes = OciProviderServiceApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "taltenor.address.cleanup-period=PT1H")
@SuppressWarnings({"unchecked", "rawtypes"})
class CloudProviderControllerTest {

    private static final String REGION = "us-ashburn-1";
    private static final String COMPARTMENT = "ocid1.compartment.oc1..stubcompartment";

    @Autowired TestRestTemplate rest;
    @Autowired AllocatedAddressService addressService;
    @Value("${oci.endpoint}") String ociEndpoint;

    private final UUID networkId = UUID.randomUUID();

    private Map<String, Object> post(String path, Map<String, ?> body) {
        ResponseEntity<Map> response = rest.postForEntity(path, body, Map.class);
        assertThat(response.getStatusCode().is2xxSuccessful()).as("%s answered %s", path, response.getBody()).isTrue();
        return response.getBody();
    }

    private String refusal(String path, Map<String, ?> body) {
        ResponseEntity<Map> response = rest.postForEntity(path, body, Map.class);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        return (String) response.getBody().get("message");
    }

    private Map<String, Object> launch(String region, String hostType, String size, String ipAddress) {
        Map<String, Object> request = new HashMap<>(Map.of("region", region, "name", "host-" + UUID.randomUUID(),
                "hostType", hostType, "networkId", networkId, "hostTags", Map.of("owner", "tests")));
        request.put("size", size);
        request.put("ipAddress", ipAddress);
        return post("/hosts/launch", request);
    }

    private Map<String, Object> launch(String hostType, String size) {
        return launch(REGION, hostType, size, null);
    }

    private Map<String, Object> host(Map<String, Object> launched, Object... more) {
        Map<String, Object> request = new HashMap<>(Map.of("region", REGION, "instanceId", launched.get("instanceId"), "networkId", networkId));
        for (int i = 0; i < more.length; i += 2) {
            request.put((String) more[i], more[i + 1]);
        }
        return request;
    }

    private Map<String, Object> describe(Map<String, Object> launched) {
        return post("/hosts/describe", host(launched));
    }

    private String allocate(String region) {
        return (String) post("/addresses/allocate", Map.of("region", region, "networkId", networkId)).get("ip");
    }

    /** Reads the OCI stand-in's state directly. */
    private <T> T oci(String path, Class<T> type) {
        return rest.getRestTemplate().getForObject(ociEndpoint + path, type);
    }

    private ResponseEntity<Map> publicIp(String ip) {
        return rest.postForEntity(ociEndpoint + "/20160918/publicIps/actions/getByIpAddress", Map.of("ipAddress", ip), Map.class);
    }

    private Instant expiresAt(String ip) {
        return addressService.get(ip).orElseThrow().getExpiresAt();
    }

    @Test
    void launchReservesANewAddressAndUsesTheNewestAvailableImage() {
        var launched = launch("EdgeRouter", null);
        assertThat(launched).containsEntry("instanceType", "VM.Standard.E4.Flex").containsEntry("username", "opc")
                .containsEntry("region", REGION);
        assertThat((String) launched.get("availabilityZone")).matches("US-ASHBURN-AD-[123]");
        String ip = (String) launched.get("ipAddress");
        assertThat(publicIp(ip).getBody()).containsEntry("lifecycleState", "ASSIGNED").containsEntry("lifetime", "RESERVED");
        assertThat(addressService.get(ip).orElseThrow().getNetworkId()).isEqualTo(networkId);
        assertThat(expiresAt(ip)).isNull();

        Map<String, Object> instance = oci("/20160918/instances/" + launched.get("instanceId"), Map.class);
        assertThat(instance).containsEntry("imageId", "ocid1.image.oc1..router1100")
                .containsEntry("shapeConfig", Map.of("ocpus", 2, "memoryInGBs", 16, "baselineOcpuUtilization", "BASELINE_1_2",
                        "processorDescription", "2.55 GHz AMD EPYC 7J13"))
                .containsEntry("definedTags", Map.of("mop", Map.of("owner", "tests")));
        assertThat((Map<String, String>) instance.get("metadata")).containsEntry("user_data", "I2Nsb3VkLWNvbmZpZw==");
    }

    @Test
    void launchTakesAPreAllocatedAddress() {
        String ip = allocate(REGION);
        var launched = launch(REGION, "EdgeRouter", "large", ip);
        assertThat(launched).containsEntry("ipAddress", ip).containsEntry("instanceType", "VM.Standard2.2");
        assertThat(expiresAt(ip)).isNull();
    }

    @Test
    void launchAssignsANetworkControllersBootVolumeToTheBackupPolicy() {
        var launched = launch("NetworkController", null);
        List<Map<String, Object>> attachments = oci("/20160918/bootVolumeAttachments?instanceId=" + launched.get("instanceId"), List.class);
        List<Map<String, Object>> assignments = oci("/20160918/volumeBackupPolicyAssignments?assetId=" + attachments.get(0).get("bootVolumeId"), List.class);
        assertThat(assignments).extracting(assignment -> assignment.get("policyId")).containsExactly("ocid1.volumebackuppolicy.oc1.iad.daily");
    }

    @Test
    void launchSignsTheAgreementsOnlyOnce() {
        String accepted = "/20181001/acceptedAgreements?compartmentId=" + COMPARTMENT + "&listingId=ocid1.mktpublisting.oc1..stublisting";
        launch("EdgeRouter", null);
        List<Map<String, Object>> agreements = oci(accepted, List.class);
        assertThat(agreements).extracting(agreement -> agreement.get("agreementId"))
                .containsExactlyInAnyOrder("ocid1.mktpagreement.oc1..eula", "ocid1.mktpagreement.oc1..terms");
        assertThat(agreements).allMatch(agreement -> agreement.get("packageVersion").equals("1.10.0"));
        launch("EdgeRouter", null);
        assertThat(oci(accepted, List.class)).hasSize(2);
    }

    @Test
    void describeReportsTheHost() {
        var launched = launch("EdgeRouter", "medium");
        var described = describe(launched);
        assertThat(described).containsEntry("status", "RUNNING").containsEntry("instanceType", "VM.Standard.E4.Flex")
                .containsEntry("publicIpAddress", launched.get("ipAddress")).containsEntry("cores", "2.0 vCPUs")
                .containsEntry("memorySize", "16.0 GB").containsEntry("diskSize", "50 GB").containsEntry("region", REGION)
                .containsEntry("availabilityZone", launched.get("availabilityZone"));
        assertThat((String) described.get("privateIpAddress")).startsWith("10.0.0.");
        assertThat((Map<String, Object>) described.get("extra")).containsEntry("subnetId", "ocid1.subnet.oc1.iad.edge")
                .containsEntry("baselineOcpuUtilization", "BASELINE_1_2");

        // a fixed shape has no baseline utilization
        var fixed = describe(launch("EdgeRouter", "large"));
        assertThat((Map<String, Object>) fixed.get("extra")).containsEntry("baselineOcpuUtilization", "");
    }

    @Test
    void resizeChangesAFlexShapesSizingOrTheFixedShape() {
        var launched = launch("EdgeRouter", "medium");
        var resized = post("/hosts/resize", host(launched, "hostType", "EdgeRouter", "size", "small"));
        // the first of the size's instance types that the region offers
        assertThat(resized).containsEntry("newInstanceType", "VM.Standard.A1.Flex").containsEntry("publicIp", launched.get("ipAddress"));
        assertThat(describe(launched)).containsEntry("cores", "1.0 vCPUs").containsEntry("memorySize", "6.0 GB");

        resized = post("/hosts/resize", host(launched, "hostType", "EdgeRouter", "size", "large"));
        assertThat(resized).containsEntry("newInstanceType", "VM.Standard2.2");
        assertThat(describe(launched)).containsEntry("instanceType", "VM.Standard2.2").containsEntry("memorySize", "30.0 GB");
    }

    @Test
    void rebootAnswersWithTheAddress() {
        var launched = launch("EdgeRouter", null);
        assertThat(post("/hosts/reboot", host(launched))).containsEntry("publicIp", launched.get("ipAddress"));
        assertThat(describe(launched)).containsEntry("status", "RUNNING");
    }

    @Test
    void suspendStopsTheHost() {
        var launched = launch("EdgeRouter", null);
        assertThat(post("/hosts/suspend", host(launched))).containsEntry("instanceId", launched.get("instanceId"));
        assertThat(describe(launched)).containsEntry("status", "STOPPED");
    }

    @Test
    void resumeStartsAStoppedHost() {
        var launched = launch("EdgeRouter", null);
        rest.postForEntity(ociEndpoint + "/20160918/instances/" + launched.get("instanceId") + "?action=STOP", Map.of(), Map.class);
        assertThat(describe(launched)).containsEntry("status", "STOPPED");
        assertThat(post("/hosts/resume", host(launched))).containsEntry("publicIp", launched.get("ipAddress"));
        assertThat(describe(launched)).containsEntry("status", "RUNNING");
    }

    @Test
    void allocateReservesAnAddressThatExpires() {
        var allocated = post("/addresses/allocate", Map.of("region", REGION, "networkId", networkId));
        assertThat(allocated).containsEntry("provider", "OCI").containsEntry("region", REGION).containsEntry("networkId", networkId.toString());
        String ip = (String) allocated.get("ip");
        assertThat(publicIp(ip).getBody()).containsEntry("lifecycleState", "AVAILABLE").containsEntry("lifetime", "RESERVED");
        assertThat(expiresAt(ip)).isCloseTo(Instant.now().plus(Duration.ofDays(30)), within(1, ChronoUnit.MINUTES));
    }

    @Test
    void associateMovesAPreAllocatedAddressToTheHost() {
        var launched = launch("EdgeRouter", null);
        post("/hosts/disassociate-address", host(launched));
        String ip = allocate(REGION);
        var associated = post("/hosts/associate-address", host(launched, "ipAddress", ip));
        assertThat(associated).containsEntry("publicIp", ip).containsEntry("region", REGION);
        assertThat(describe(launched)).containsEntry("publicIpAddress", ip);
        assertThat(expiresAt(ip)).isNull();
    }

    @Test
    void disassociateUnassignsTheAddressAndExpiresIt() {
        var launched = launch("EdgeRouter", null);
        String ip = (String) launched.get("ipAddress");
        var disassociated = post("/hosts/disassociate-address", host(launched));
        assertThat((String) disassociated.get("availabilityZone")).startsWith("US-ASHBURN-AD-");
        assertThat(publicIp(ip).getBody()).containsEntry("lifecycleState", "AVAILABLE").doesNotContainKey("privateIpId");
        assertThat(describe(launched).get("publicIpAddress")).isNull();
        assertThat(expiresAt(ip)).isCloseTo(Instant.now().plus(Duration.ofHours(3)), within(1, ChronoUnit.MINUTES));
    }

    @Test
    void releaseDeletesAnUnassignedAddress() {
        String ip = allocate(REGION);
        var released = post("/addresses/release", Map.of("region", REGION, "networkId", networkId, "ip", ip));
        assertThat(released).containsEntry("success", true).containsEntry("ip", ip).containsEntry("provider", "OCI");
        assertThat(publicIp(ip).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(addressService.get(ip)).isEmpty();
    }

    @Test
    void destroyTerminatesTheHostAndExpiresItsAddress() {
        var launched = launch("EdgeRouter", null);
        String ip = (String) launched.get("ipAddress");
        assertThat(post("/hosts/destroy", host(launched))).containsEntry("instanceId", launched.get("instanceId"));
        assertThat(describe(launched)).containsEntry("status", "TERMINATED");
        assertThat(publicIp(ip).getBody()).containsEntry("lifecycleState", "AVAILABLE");
        assertThat(expiresAt(ip)).isCloseTo(Instant.now().plus(Duration.ofHours(3)), within(1, ChronoUnit.MINUTES));
    }

    @Test
    void regionsAreListedAndLookedUp() {
        List<Map<String, Object>> regions = rest.getForObject("/regions", List.class);
        assertThat(regions).extracting(region -> region.get("locationCode")).containsExactlyInAnyOrder("us-ashburn-1", "eu-frankfurt-1");
        assertThat(rest.getForObject("/regions/eu-frankfurt-1", Map.class)).containsEntry("city", "Frankfurt am Main")
                .containsEntry("provider", "OCI").doesNotContainKey("subnetId");
        assertThat(rest.getForEntity("/regions/ap-tokyo-1", Map.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void containersAreRefused() {
        for (String call : List.of("create", "describe", "destroy", "resize", "restart", "redeploy")) {
            assertThat(refusal("/containers/" + call, Map.of())).isEqualTo("OCI does not support containers");
        }
    }

    @Test
    void launchRefusesAnUnknownSize() {
        assertThat(refusal("/hosts/launch", Map.of("region", REGION, "name", "huge", "hostType", "EdgeRouter", "size", "huge",
                "networkId", networkId))).isEqualTo("No host config for type EdgeRouter and size huge");
    }

    @Test
    void launchRefusesAPreAllocatedAddressOfAnotherNetworkOrRegion() {
        String ip = allocate(REGION);
        Map<String, Object> otherNetwork = Map.of("region", REGION, "name", "other", "hostType", "EdgeRouter",
                "networkId", UUID.randomUUID(), "ipAddress", ip);
        assertThat(refusal("/hosts/launch", otherNetwork)).isEqualTo("IP %s was pre-allocated for a different network".formatted(ip));
        Map<String, Object> otherRegion = Map.of("region", "eu-frankfurt-1", "name", "other", "hostType", "EdgeRouter",
                "networkId", networkId, "ipAddress", ip);
        assertThat(refusal("/hosts/launch", otherRegion)).isEqualTo("IP %s is in the wrong region us-ashburn-1".formatted(ip));
        assertThat(publicIp(ip).getBody()).containsEntry("lifecycleState", "AVAILABLE");
    }

    @Test
    void associateRefusesAnAddressThatIsAssigned() {
        String taken = (String) launch("EdgeRouter", null).get("ipAddress");
        var launched = launch("EdgeRouter", null);
        post("/hosts/disassociate-address", host(launched));
        assertThat(refusal("/hosts/associate-address", host(launched, "ipAddress", taken)))
                .isEqualTo("IP %s is already assigned to another host".formatted(taken));
    }

    @Test
    void releaseRefusesAnAssignedAddressAndKeepsIt() {
        String ip = (String) launch("EdgeRouter", null).get("ipAddress");
        addressService.expire(addressService.get(ip).orElseThrow());
        assertThat(refusal("/addresses/release", Map.of("region", REGION, "networkId", networkId, "ip", ip)))
                .isEqualTo("IP %s is still assigned, removed expiration".formatted(ip));
        assertThat(expiresAt(ip)).isNull();
        assertThat(publicIp(ip).getBody()).containsEntry("lifecycleState", "ASSIGNED");
    }

    @Test
    void releaseOfAnAddressThatIsGoneSucceeds() {
        var released = post("/addresses/release", Map.of("region", REGION, "networkId", networkId, "ip", "192.0.2.77"));
        assertThat(released).containsEntry("success", true).containsEntry("ip", "192.0.2.77");
    }
}
