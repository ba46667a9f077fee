/*
 * Provider hook that destroys a host, mapping a destroy request to its response.
 */
package io.taltenor.cloud.spi;

import io.taltenor.cloud.host.DestroyCloudHostRequest;
import io.taltenor.cloud.host.DestroyCloudHostResponse;

import java.util.function.Function;

public interface DestroyInstance extends Function<DestroyCloudHostRequest, DestroyCloudHostResponse> {
}
