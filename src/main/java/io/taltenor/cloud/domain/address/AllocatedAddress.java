/*
 * Stored record of one allocated address, keyed by ip in the allocated-address table; toBuilder
 * lets callers copy it with changed timestamps.
 */
package io.taltenor.cloud.domain.address;

import io.taltenor.common.util.cloud.aws.dynamodb.annotation.Key;
import io.taltenor.common.util.cloud.aws.dynamodb.annotation.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
@Table("allocated-address")
public class AllocatedAddress {

    @Key private String ip;
    private UUID networkId;
    private String provider;
    private String region;
    private Instant createdAt;
    /**
     * Null means no expiry is scheduled; the expired-address query skips such records.
     */
    private Instant expiresAt;
}
