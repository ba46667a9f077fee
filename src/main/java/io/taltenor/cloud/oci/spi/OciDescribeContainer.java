/*
 * Rejects every container-description request: apply ignores its argument and always throws
 * UnsupportedOperationException with the constant message, so no DescribeContainerResponse is ever
 * returned.
 */
package io.taltenor.cloud.oci.spi;

import io.taltenor.cloud.container.DescribeContainerRequest;
import io.taltenor.cloud.container.DescribeContainerResponse;
import io.taltenor.cloud.spi.DescribeContainer;

import org.springframework.stereotype.Component;

@Component
public class OciDescribeContainer implements DescribeContainer {

    private static final String CONTAINERS_NOT_SUPPORTED = "OCI does not support containers";

    @Override
    public DescribeContainerResponse apply(DescribeContainerRequest describeContainerRequest) {

        throw new UnsupportedOperationException(CONTAINERS_NOT_SUPPORTED);

    }

}
