package io.taltenor.cloud.spi;

import io.taltenor.cloud.host.ResizeCloudHostRequest;
import io.taltenor.cloud.host.ResizeCloudHostResponse;

import java.util.function.Function;

public interface ResizeInstance extends Function<ResizeCloudHostRequest, ResizeCloudHostResponse> {
}
