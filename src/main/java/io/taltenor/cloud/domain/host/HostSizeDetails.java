package io.taltenor.cloud.domain.host;

import io.taltenor.common.util.cloud.aws.dynamodb.annotation.Key;
import io.taltenor.common.util.cloud.aws.dynamodb.annotation.Table;

import lombok.Data;

/**
 * The default size of each host type.
 */
@Data
@Table("host-size")
public class HostSizeDetails {

    @Key private String hostType;
    private String defaultSize;
}
