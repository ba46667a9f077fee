/*
 * Immutable resize result, reporting the instance type now in use.
 */
package io.taltenor.cloud.host;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ResizeCloudHostResponse {

    String instanceId;
    String newInstanceType;
    String publicIp;
    String region;
}
