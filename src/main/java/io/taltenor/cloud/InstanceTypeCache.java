/*
 * Picks the first requested instance type that a location supports, loading each location's
 * supported set once and keeping it with no expiry.
 */
package io.taltenor.cloud;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * The instance types each location supports, loaded once per location.
 */
public class InstanceTypeCache {

    private final Function<String, Set<String>> loader;
    private final Map<String, Set<String>> supportedTypes = new ConcurrentHashMap<>();

    public InstanceTypeCache(Function<String, Set<String>> loader) {
        this.loader = loader;
    }

    public Optional<String> findFirstSupportedTypeForLocation(String location, List<String> types) {
        // computeIfAbsent runs the loader only when the location has no stored set; if the loader
        // throws, nothing is stored, so the next call tries again.
        Set<String> supported = supportedTypes.computeIfAbsent(location, loader);
        // The caller's list order sets the preference: asking for a then b where both are
        // supported gives a.
        return types.stream().filter(supported::contains).findFirst();
    }
}
