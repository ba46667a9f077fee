/*
 * Provider hook that destroys a container, invoked by the controller's destroy endpoint.
 */
package io.taltenor.cloud.spi;

import io.taltenor.cloud.container.DestroyContainerRequest;
import io.taltenor.cloud.container.DestroyContainerResponse;

import java.util.function.Function;

public interface DestroyContainer extends Function<DestroyContainerRequest, DestroyContainerResponse> {
}
