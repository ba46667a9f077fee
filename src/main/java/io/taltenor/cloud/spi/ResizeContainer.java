package io.taltenor.cloud.spi;

import io.taltenor.cloud.container.ResizeContainerRequest;
import io.taltenor.cloud.container.ResizeContainerResponse;

import java.util.function.Function;

public interface ResizeContainer extends Function<ResizeContainerRequest, ResizeContainerResponse> {
}
