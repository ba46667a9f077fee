/*
 * Provider hook for allocating an address: a function from allocation request to response.
 */
package io.taltenor.cloud.spi;

import io.taltenor.cloud.address.AllocateAddressRequest;
import io.taltenor.cloud.address.AllocateAddressResponse;

import java.util.function.Function;

public interface AllocateAddress extends Function<AllocateAddressRequest, AllocateAddressResponse> {
}
