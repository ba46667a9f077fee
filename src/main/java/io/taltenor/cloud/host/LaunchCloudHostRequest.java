/*
 * Body describing a new host's name, type, size, tags, address and network.
 */
package io.taltenor.cloud.host;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class LaunchCloudHostRequest extends CloudHostRequest {

    private String name;
    private HostType hostType;
    private String size;
    /**
     * Starts empty, so a body without tags yields an empty map, not null.
     */
    private Map<String, String> hostTags = new HashMap<>();
    private String ipAddress;
    private UUID networkId;
}
