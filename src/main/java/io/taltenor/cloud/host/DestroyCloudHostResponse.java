/*
 * Immutable confirmation naming the destroyed instance and its region.
 */
package io.taltenor.cloud.host;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class DestroyCloudHostResponse {

    String instanceId;
    String region;
}
