/*
 * Immutable snapshot of one host; cores, memory and disk sizes are text, and extra holds
 * provider-specific values.
 */
package io.taltenor.cloud.host;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class DescribeCloudHostResponse {

    String instanceId;
    String instanceType;
    String name;
    String publicIpAddress;
    String privateIpAddress;
    String region;
    String availabilityZone;
    Status status;
    String cores;
    String memorySize;
    String diskSize;
    Map<String, Object> extra;

    /**
     * Host lifecycle states reported by the describe call.
     */
    public enum Status {
        STARTING,
        RUNNING,
        STOPPED,
        TERMINATED,
        UNKNOWN
    }
}
