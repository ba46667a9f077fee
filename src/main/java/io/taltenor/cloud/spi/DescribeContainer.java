/*
 * Provider hook that describes a container; the controller calls apply with the request body.
 */
package io.taltenor.cloud.spi;

import io.taltenor.cloud.container.DescribeContainerRequest;
import io.taltenor.cloud.container.DescribeContainerResponse;

import java.util.function.Function;

public interface DescribeContainer extends Function<DescribeContainerRequest, DescribeContainerResponse> {
}
