/*
 * Rejects container resizing for OCI, because this provider has no container support.
 */
package io.taltenor.cloud.oci.spi;

import io.taltenor.cloud.container.ResizeContainerRequest;
import io.taltenor.cloud.container.ResizeContainerResponse;
import io.taltenor.cloud.spi.ResizeContainer;

import org.springframework.stereotype.Component;

@Component
public class OciResizeContainer implements ResizeContainer {
	private static final String CONTAINERS_NOT_SUPPORTED = "OCI does not support containers";

	@Override
	public ResizeContainerResponse apply(final ResizeContainerRequest resizeRequest) {
		// Always throws UnsupportedOperationException, whatever the request holds, so no
		// ResizeContainerResponse is ever built.
		throw new UnsupportedOperationException(CONTAINERS_NOT_SUPPORTED);
	}
}
