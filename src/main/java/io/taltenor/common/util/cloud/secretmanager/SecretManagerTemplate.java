package io.taltenor.common.util.cloud.secretmanager;

import java.util.Map;
import java.util.Optional;

public interface SecretManagerTemplate {

    /**
     * Empty when there is no secret of that name.
     */
    Optional<Map<String, String>> getSecret(String name);
}
