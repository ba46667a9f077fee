/*
 * Provider hook for creating a container, invoked through its apply method.
 */
package io.taltenor.cloud.spi;

import io.taltenor.cloud.container.CreateContainerRequest;
import io.taltenor.cloud.container.CreateContainerResponse;

import java.util.function.Function;

public interface CreateContainer extends Function<CreateContainerRequest, CreateContainerResponse> {
}
