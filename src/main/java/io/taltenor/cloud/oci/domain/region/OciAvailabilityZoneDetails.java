/*
 * Immutable value identifying one OCI availability zone by its location code.
 */
package io.taltenor.cloud.oci.domain.region;

import io.taltenor.cloud.domain.region.AvailabilityZoneDetails;

import lombok.Value;

@Value
public class OciAvailabilityZoneDetails implements AvailabilityZoneDetails {

    String locationCode;
}
