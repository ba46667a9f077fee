/*
 * Rejects container redeployment for OCI, because this provider has no container support.
 */
package io.taltenor.cloud.oci.spi;

import io.taltenor.cloud.container.RedeployContainerRequest;
import io.taltenor.cloud.container.RedeployContainerResponse;
import io.taltenor.cloud.spi.RedeployContainer;

import org.springframework.stereotype.Component;

@Component
public class OciRedeployContainer implements RedeployContainer {
	private static final String CONTAINERS_NOT_SUPPORTED = "OCI does not support containers";

	@Override
	public RedeployContainerResponse apply(final RedeployContainerRequest redeployContainerRequest) {
		// Every call throws UnsupportedOperationException, whatever the request holds, so no
		// response is ever returned.
		throw new UnsupportedOperationException(CONTAINERS_NOT_SUPPORTED);
	}
}
