/*
 * Rejects every container-creation request: apply ignores its argument and always throws
 * UnsupportedOperationException with the constant message, so no CreateContainerResponse is ever
 * built.
 */
package io.taltenor.cloud.oci.spi;

import io.taltenor.cloud.container.CreateContainerRequest;
import io.taltenor.cloud.container.CreateContainerResponse;
import io.taltenor.cloud.spi.CreateContainer;

import org.springframework.stereotype.Component;

@Component
public class OciCreateContainer implements CreateContainer {

    private static final String CONTAINERS_NOT_SUPPORTED = "OCI does not support containers";

    @Override
    public CreateContainerResponse apply(CreateContainerRequest createContainerRequest) {

        throw new UnsupportedOperationException(CONTAINERS_NOT_SUPPORTED);

    }

}
