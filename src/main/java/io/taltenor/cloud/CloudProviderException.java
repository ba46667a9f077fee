/*
 * Unchecked exception for provider failures, with an optional underlying cause kept for stack
 * traces.
 */
package io.taltenor.cloud;

public class CloudProviderException extends RuntimeException {

    public CloudProviderException(String message) {
        super(message);
    }

    public CloudProviderException(String message, Throwable cause) {
        super(message, cause);
    }
}
