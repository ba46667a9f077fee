/*
 * Request body naming the region and network for a new address.
 */
package io.taltenor.cloud.address;

import java.util.UUID;

import lombok.Data;

@Data
public class AllocateAddressRequest {

    private String region;
    private UUID networkId;
}
