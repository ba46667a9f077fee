/*
 * Immutable details of a launched host, including its login username and placement.
 */
package io.taltenor.cloud.host;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class LaunchCloudHostResponse {

    String instanceId;
    String ipAddress;
    String instanceType;
    String username;
    String region;
    String availabilityZone;
}
