/*
 * Exposes the location code of an availability zone.
 */
package io.taltenor.cloud.domain.region;

public interface AvailabilityZoneDetails {

    String getLocationCode();
}
