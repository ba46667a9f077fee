package io.taltenor.cloud.spi;

import io.taltenor.cloud.address.ReleaseAddressRequest;
import io.taltenor.cloud.address.ReleaseAddressResponse;

import java.util.function.Function;

public interface ReleaseAddress extends Function<ReleaseAddressRequest, ReleaseAddressResponse> {
}
