/*
 * Mutable body identifying the address to release by ip, region and network.
 */
package io.taltenor.cloud.address;

import java.util.UUID;

import lombok.Data;

@Data
public class ReleaseAddressRequest {

    private String ip;
    private String region;
    private UUID networkId;
}
