package io.taltenor.cloud.spi;

import io.taltenor.cloud.host.RebootCloudHostRequest;
import io.taltenor.cloud.host.RebootCloudHostResponse;

import java.util.function.Function;

public interface RebootInstance extends Function<RebootCloudHostRequest, RebootCloudHostResponse> {
}
