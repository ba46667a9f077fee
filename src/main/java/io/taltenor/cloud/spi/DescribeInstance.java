/*
 * Provider hook that describes a host, mapping request to response via apply.
 */
package io.taltenor.cloud.spi;

import io.taltenor.cloud.host.DescribeCloudHostRequest;
import io.taltenor.cloud.host.DescribeCloudHostResponse;

import java.util.function.Function;

public interface DescribeInstance extends Function<DescribeCloudHostRequest, DescribeCloudHostResponse> {
}
