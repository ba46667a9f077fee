/*
 * Immutable, builder-made result of an address allocation, including its creation and expiry
 * instants.
 */
package io.taltenor.cloud.address;

import java.util.UUID;
import java.time.Instant;
import java.time.Instant;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class AllocateAddressResponse {

    String region;
    String provider;
    UUID networkId;
    String ip;
    Instant createdAt;
    Instant expiresAt;
}
