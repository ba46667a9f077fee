/*
 * Builds a shared Region from an OCI region record. It copies each non-null place and coordinate
 * field through the Region builder and fixes the provider.
 */
package io.taltenor.cloud.oci.domain.region;

import io.taltenor.cloud.metadata.Region;

public class OciRegionMapperImpl implements OciRegionMapper {

    @Override
    public Region toRegion(OciRegionDetails region) {
        // A null record maps to null rather than to an empty Region.
        if (region == null) {
            return null;
        }

        Region.RegionBuilder regionBuilder = Region.builder();

        // Each null check leaves that builder field unset, so the built Region keeps the builder's
        // default instead of receiving an explicit null.
        if (region.getLocationCode() != null) {
            regionBuilder.locationCode(region.getLocationCode());
        }
        if (region.getLocationName() != null) {
            regionBuilder.locationName(region.getLocationName());
        }
        if (region.getAddress() != null) {
            regionBuilder.address(region.getAddress());
        }
        if (region.getCity() != null) {
            regionBuilder.city(region.getCity());
        }
        if (region.getStateCode() != null) {
            regionBuilder.stateCode(region.getStateCode());
        }
        if (region.getStateName() != null) {
            regionBuilder.stateName(region.getStateName());
        }
        if (region.getCountryName() != null) {
            regionBuilder.countryName(region.getCountryName());
        }
        if (region.getCountryCode() != null) {
            regionBuilder.countryCode(region.getCountryCode());
        }
        if (region.getLatitude() != null) {
            regionBuilder.latitude(region.getLatitude());
        }
        if (region.getLongitude() != null) {
            regionBuilder.longitude(region.getLongitude());
        }
        // Set unconditionally from a constant, so a record whose provider is "X" still yields
        // "OCI". The enabled, subnet, security group, backup policy and zone fields are never
        // copied.
        regionBuilder.provider("OCI");

        return regionBuilder.build();
    }
}
