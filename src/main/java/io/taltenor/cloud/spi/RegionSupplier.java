package io.taltenor.cloud.spi;

import io.taltenor.cloud.metadata.Region;

import java.util.List;
import java.util.Optional;

public interface RegionSupplier {

    Optional<Region> getRegion(String regionId);

    List<Region> listAllRegions();
}
