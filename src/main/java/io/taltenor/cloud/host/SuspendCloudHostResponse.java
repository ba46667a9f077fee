/*
 * Immutable suspend result naming the instance and its region.
 */
package io.taltenor.cloud.host;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class SuspendCloudHostResponse {

    String instanceId;
    String region;
}
