/*
 * Looks up a host type's default size by the type's enum name, caching each answer, found or not,
 * for five minutes per type.
 */
package io.taltenor.cloud;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import io.taltenor.cloud.domain.host.HostSizeDetails;
import io.taltenor.cloud.host.CloudHostRequest;
import io.taltenor.common.util.cloud.aws.dynamodb.BaseRepository;

import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * The default size of each host type, read by key from the host size table and kept for a few
 * minutes.
 */
public class HostSizeDetailsCache {

    private final LoadingCache<CloudHostRequest.HostType, Optional<String>> defaultSizes;

    /**
     * The repository supplier is only called when a type is loaded, so the repository is fetched
     * lazily, once per cache miss.
     */
    public HostSizeDetailsCache(Supplier<BaseRepository<HostSizeDetails, String>> repository) {
        this.defaultSizes = CacheBuilder.newBuilder()
                .expireAfterWrite(5, TimeUnit.MINUTES)
                .build(CacheLoader.from(hostType -> repository.get().get(hostType.name())
                        .map(HostSizeDetails::getDefaultSize)));
    }

    /**
     * Loader failures surface as Guava's unchecked execution exception rather than a checked one.
     */
    public Optional<String> getDefaultSize(CloudHostRequest.HostType hostType) {
        return defaultSizes.getUnchecked(hostType);
    }
}
