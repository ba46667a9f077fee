/*
 * Region entry whose location code the region cache matches exactly.
 */
package io.taltenor.cloud.domain.region;

public interface RegionDetails {

    String getLocationCode();
}
