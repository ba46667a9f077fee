/*
 * Provider hook for attaching an address to a host, applied by the controller's associate
 * endpoint.
 */
package io.taltenor.cloud.spi;

import io.taltenor.cloud.host.AssociateIpAddressCloudHostRequest;
import io.taltenor.cloud.host.AssociateIpAddressCloudHostResponse;

import java.util.function.Function;

public interface AssociateAddressInstance extends Function<AssociateIpAddressCloudHostRequest, AssociateIpAddressCloudHostResponse> {
}
