/*
 * Names the instance to reboot, with the region taken from the base request.
 */
package io.taltenor.cloud.host;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class RebootCloudHostRequest extends CloudHostRequest {

    private String instanceId;
}
