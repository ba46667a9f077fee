/*
 * Immutable record of one OCI region, keyed by location code. It combines the region's place and
 * map coordinates with the subnet, security group and backup policy identifiers used there, and
 * lists its zones.
 */
package io.taltenor.cloud.oci.domain.region;

import io.taltenor.cloud.domain.region.RegionDetails;
import io.taltenor.common.util.cloud.aws.dynamodb.annotation.Key;
import io.taltenor.common.util.cloud.aws.dynamodb.annotation.Table;

import java.util.List;

import lombok.Data;

@Data
@Table("oci-region")
public final class OciRegionDetails implements RegionDetails {

    @Key private final String locationCode;
    private final Boolean enabled;
    private final String locationName;
    /**
     * Stored as given, but the region mapper ignores it and always sets the provider to "OCI".
     */
    private final String provider;
    private final String address;
    private final String city;
    private final String stateCode;
    private final String stateName;
    private final String countryName;
    private final String countryCode;
    private final Double latitude;
    private final Double longitude;
    private final String subnetId;
    private final String erSecurityGroupId;
    private final String ncSecurityGroupId;
    private final String ncBackupPolicyId;
    private final List<OciAvailabilityZoneDetails> availabilityZones;
}
