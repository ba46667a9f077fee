/*
 * Rejects container restarts for OCI, because this provider has no container support.
 */
package io.taltenor.cloud.oci.spi;

import io.taltenor.cloud.container.RestartContainerRequest;
import io.taltenor.cloud.container.RestartContainerResponse;
import io.taltenor.cloud.spi.RestartContainer;

import org.springframework.stereotype.Component;

@Component
public class OciRestartContainer implements RestartContainer {
	private static final String CONTAINERS_NOT_SUPPORTED = "OCI does not support containers";

	@Override
	public RestartContainerResponse apply(final RestartContainerRequest restartContainerRequest) {
		// Every call throws UnsupportedOperationException, whatever the request holds, so no
		// RestartContainerResponse is ever returned.
		throw new UnsupportedOperationException(CONTAINERS_NOT_SUPPORTED);
	}
}
