package io.taltenor.cloud.host;

import lombok.Data;

/**
 * Base of the host requests: every request names the region it acts in.
 */
@Data
public abstract class CloudHostRequest {

    private String region;

    public enum HostType {
        EdgeRouter,
        NetworkController
    }
}
