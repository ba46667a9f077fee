package io.taltenor.cloud.spi;

import io.taltenor.cloud.host.ResumeCloudHostRequest;
import io.taltenor.cloud.host.ResumeCloudHostResponse;

import java.util.function.Function;

public interface ResumeInstance extends Function<ResumeCloudHostRequest, ResumeCloudHostResponse> {
}
