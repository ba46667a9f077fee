/*
 * Holds one OCI host size entry as an immutable Lombok value. The generated constructor takes
 * every field except provider, which is fixed to "OCI" by its initializer. The volume size getter
 * logs a warning on each call.
 */
package io.taltenor.cloud.oci.domain.host;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.taltenor.cloud.domain.host.HostDetails;
import io.taltenor.cloud.host.CloudHostRequest;
import io.taltenor.common.util.cloud.aws.dynamodb.annotation.Key;
import io.taltenor.common.util.cloud.aws.dynamodb.annotation.Table;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Table("oci-network-config")
@Slf4j
@Data
@RequiredArgsConstructor
public final class OciHostDetails implements HostDetails {

    @Key private final String name;
    private final String size;
    private final String provider = "OCI";
    private final CloudHostRequest.HostType hostType;
    /**
     * Jackson reads and writes this flag under the JSON name "default".
     */
    @JsonProperty("default") private final boolean defaultSize;
    private final Float cpus;
    private final Float memoryInGb;
    private final Integer volumeSize;
    private final String baselineOcpuUtilization;
    private final Map<String, List<String>> instanceTypes;

    /**
     * Replaces the Lombok getter so that each read warns that OCI ignores the value. The stored
     * size is still returned unchanged.
     */
    public Integer getVolumeSize() {
        log.warn("OCI doesn't support setting volume size, it uses what's defined in the source image");
        return volumeSize;
    }
}
