package io.taltenor.cloud.spi;

import io.taltenor.cloud.host.LaunchCloudHostRequest;
import io.taltenor.cloud.host.LaunchCloudHostResponse;

import java.util.function.Function;

public interface LaunchInstance extends Function<LaunchCloudHostRequest, LaunchCloudHostResponse> {
}
