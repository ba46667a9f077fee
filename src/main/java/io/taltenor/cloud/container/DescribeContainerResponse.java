/*
 * Answer to a container describe call; no fields are declared.
 */
package io.taltenor.cloud.container;

public class DescribeContainerResponse {
}
