/*
 * Asks to detach the address from an instance, identified by instance id and network.
 */
package io.taltenor.cloud.host;

import java.util.UUID;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class DisassociateIpAddressCloudHostRequest extends CloudHostRequest {

    private String instanceId;
    private UUID networkId;
}
