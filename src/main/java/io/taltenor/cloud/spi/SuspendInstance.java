package io.taltenor.cloud.spi;

import io.taltenor.cloud.host.SuspendCloudHostRequest;
import io.taltenor.cloud.host.SuspendCloudHostResponse;

import java.util.function.Function;

public interface SuspendInstance extends Function<SuspendCloudHostRequest, SuspendCloudHostResponse> {
}
