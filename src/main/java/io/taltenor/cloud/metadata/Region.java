/*
 * Immutable region metadata for the region endpoints; latitude and longitude are boxed, so either
 * may be null.
 */
package io.taltenor.cloud.metadata;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class Region {

    String locationCode;
    String locationName;
    String provider;
    String address;
    String city;
    String stateCode;
    String stateName;
    String countryName;
    String countryCode;
    Double latitude;
    Double longitude;
}
