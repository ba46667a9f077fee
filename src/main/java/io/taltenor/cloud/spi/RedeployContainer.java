package io.taltenor.cloud.spi;

import io.taltenor.cloud.container.RedeployContainerRequest;
import io.taltenor.cloud.container.RedeployContainerResponse;

import java.util.function.Function;

public interface RedeployContainer extends Function<RedeployContainerRequest, RedeployContainerResponse> {
}
