package io.taltenor.cloud.spi;

import io.taltenor.cloud.container.RestartContainerRequest;
import io.taltenor.cloud.container.RestartContainerResponse;

import java.util.function.Function;

public interface RestartContainer extends Function<RestartContainerRequest, RestartContainerResponse> {
}
