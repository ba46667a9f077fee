/*
 * Names the instance to resize and the host type and size it should become.
 */
package io.taltenor.cloud.host;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ResizeCloudHostRequest extends CloudHostRequest {

    private String instanceId;
    private HostType hostType;
    private String size;
}
