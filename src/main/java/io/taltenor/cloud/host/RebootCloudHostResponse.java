/*
 * Immutable reboot result, including the host's public ip.
 */
package io.taltenor.cloud.host;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class RebootCloudHostResponse {

    String instanceId;
    String region;
    String publicIp;
}
