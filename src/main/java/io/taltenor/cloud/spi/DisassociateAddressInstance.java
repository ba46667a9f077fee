/*
 * Provider hook for detaching an address from a host, called from the controller's disassociate
 * endpoint.
 */
package io.taltenor.cloud.spi;

import io.taltenor.cloud.host.DisassociateIpAddressCloudHostRequest;
import io.taltenor.cloud.host.DisassociateIpAddressCloudHostResponse;

import java.util.function.Function;

public interface DisassociateAddressInstance extends Function<DisassociateIpAddressCloudHostRequest, DisassociateIpAddressCloudHostResponse> {
}
