package io.taltenor.cloud;

import com.google.common.base.Suppliers;

import io.taltenor.cloud.domain.host.HostDetails;
import io.taltenor.cloud.host.CloudHostRequest;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * Finds the host details of a host type and size. The loaded list is kept for a few minutes
 * before it is read again.
 */
public class HostDetailsCache<T extends HostDetails> {

    private final Supplier<List<T>> hostDetails;
    private final HostSizeDetailsCache sizes;
    private final boolean sizeRequired;
    private final boolean fallbackToDefault;

    public HostDetailsCache(Supplier<List<T>> loader, HostSizeDetailsCache sizes, boolean sizeRequired, boolean fallbackToDefault) {
        this.hostDetails = Suppliers.memoizeWithExpiration(loader::get, 5, TimeUnit.MINUTES);
        this.sizes = sizes;
        this.sizeRequired = sizeRequired;
        this.fallbackToDefault = fallbackToDefault;
    }

    /**
     * A blank size means the host type's default size: the one the host size table names, else,
     * when falling back is allowed, the entry marked as the default.
     */
    public Optional<T> getByHostTypeAndSize(CloudHostRequest.HostType hostType, String size) {
        if (StringUtils.isNotBlank(size)) {
            return find(hostType, details -> size.equalsIgnoreCase(details.getSize()));
        }
        if (sizeRequired) {
            return Optional.empty();
        }
        Optional<String> defaultSize = sizes.getDefaultSize(hostType);
        if (defaultSize.isPresent()) {
            return find(hostType, details -> defaultSize.get().equalsIgnoreCase(details.getSize()));
        }
        return fallbackToDefault ? find(hostType, HostDetails::isDefaultSize) : Optional.empty();
    }

    private Optional<T> find(CloudHostRequest.HostType hostType, Predicate<T> condition) {
        return hostDetails.get().stream()
                .filter(details -> details.getHostType() == hostType)
                .filter(condition)
                .findFirst();
    }
}
