/*
 * Immutable outcome of an address release; its builder can be extended by subclasses, and the
 * success flag reports whether the release worked.
 */
package io.taltenor.cloud.address;

import java.time.Instant;
import java.util.UUID;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@Getter
@ToString
@SuperBuilder
public class ReleaseAddressResponse {

    private final String region;
    private final String ip;
    private final String provider;
    private final UUID networkId;
    private final Instant createdAt;
    private final boolean success;
}
