/*
 * Describes one host size of a host type and the instance types it may use per region.
 */
package io.taltenor.cloud.domain.host;

import io.taltenor.cloud.host.CloudHostRequest;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface HostDetails {

    CloudHostRequest.HostType getHostType();

    String getSize();

    boolean isDefaultSize();

    /**
     * The instance types this size may use, keyed by region id.
     */
    Map<String, List<String>> getInstanceTypes();

    /**
     * Never returns null: a missing map or region gives an empty list.
     */
    default List<String> getInstanceType(String region) {
        return Optional.ofNullable(getInstanceTypes())
                .map(instanceTypes -> instanceTypes.get(region))
                .orElse(List.of());
    }
}
