/*
 * Holds the loaded region list for five minutes and finds a region by exact, case-sensitive
 * location code.
 */
package io.taltenor.cloud;

import com.google.common.base.Suppliers;

import io.taltenor.cloud.domain.region.RegionDetails;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * The loaded regions are kept for a few minutes before they are read again.
 */
public class RegionDetailsCache<T extends RegionDetails> {

    private final Supplier<List<T>> regions;

    public RegionDetailsCache(Supplier<List<T>> loader) {
        this.regions = Suppliers.memoizeWithExpiration(loader::get, 5, TimeUnit.MINUTES);
    }

    /**
     * Scans the cached list in order and returns the first region whose code matches; empty when
     * none does.
     */
    public Optional<T> getRegion(String locationCode) {
        return regions.get().stream()
                .filter(region -> region.getLocationCode().equals(locationCode))
                .findFirst();
    }

    /**
     * Returns the cached list itself.
     */
    public List<T> getAllRegions() {
        return regions.get();
    }
}
