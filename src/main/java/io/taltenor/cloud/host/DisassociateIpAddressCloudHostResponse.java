/*
 * Immutable result naming the instance, region and zone after detaching.
 */
package io.taltenor.cloud.host;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class DisassociateIpAddressCloudHostResponse {

    String instanceId;
    String region;
    String availabilityZone;
}
