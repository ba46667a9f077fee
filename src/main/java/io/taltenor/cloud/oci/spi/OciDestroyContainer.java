/*
 * Rejects every container-destruction request: apply ignores its argument and always throws
 * UnsupportedOperationException with the constant message, so no DestroyContainerResponse is ever
 * returned.
 */
package io.taltenor.cloud.oci.spi;

import io.taltenor.cloud.container.DestroyContainerRequest;
import io.taltenor.cloud.container.DestroyContainerResponse;
import io.taltenor.cloud.spi.DestroyContainer;

import org.springframework.stereotype.Component;

@Component
public class OciDestroyContainer implements DestroyContainer {

    private static final String CONTAINERS_NOT_SUPPORTED = "OCI does not support containers";

    @Override
    public DestroyContainerResponse apply(DestroyContainerRequest destroyContainerRequest) {

        throw new UnsupportedOperationException(CONTAINERS_NOT_SUPPORTED);

    }

}
