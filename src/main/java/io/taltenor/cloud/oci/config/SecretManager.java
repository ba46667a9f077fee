/*
 * Reads this application's OCI credentials from a secrets store through SecretManagerTemplate. The
 * secret is named after spring.application.name and holds a map with two relevant entries. One is
 * a JSON document with tenancy, user, fingerprint and private key; the other is the compartment
 * id. getSecret parses the first, merges in the second, and yields an empty Optional instead of
 * throwing when a step finds nothing.
 */
package io.taltenor.cloud.oci.config;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltenor.common.util.cloud.secretmanager.SecretManagerTemplate;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class SecretManager {

    /**
     * Filled with the application name, so an application named billing reads the secret at
     * /secret/billing.
     */
    private static final String APPLICATION_SECRET_NAME = "/secret/%s";
    private static final String OCI_CREDENTIALS = "OCI_CREDENTIALS";
    private static final String OCI_COMPARTMENT_ID = "OCI_COMPARTMENT_ID";
    private final SecretManagerTemplate secretManagerTemplate;
    private final String applicationName;
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Autowired
    public SecretManager(SecretManagerTemplate secretManagerTemplate, @Value("${spring.application.name}") String applicationName){
        this.secretManagerTemplate = secretManagerTemplate;
        this.applicationName = applicationName;
    }

    public Optional<OciCredentials> getSecret(){
        log.trace("Reading secret {}", String.format(APPLICATION_SECRET_NAME, applicationName));
        // Empty if the secret is absent, has no OCI_CREDENTIALS entry, fails to parse (logged as a
        // warning) or parses to null from a JSON null.
        return secretManagerTemplate.getSecret(String.format(APPLICATION_SECRET_NAME, applicationName))
                .flatMap(m -> Optional.ofNullable(m.get(OCI_CREDENTIALS))
                                .flatMap(s -> {
                                    try {
                                        return Optional.ofNullable(objectMapper.readValue(s, OciCredentials.class));
                                    } catch (JsonProcessingException e) {
                                        log.warn("Failed to deserialize OCI secrets", e);
                                        return Optional.empty();
                                    }
                                })
                        .flatMap(secret -> Optional.of(secret.toBuilder().compartmentId(m.get(OCI_COMPARTMENT_ID)).build()))
                );
    }

    @Builder(toBuilder = true)
    @AllArgsConstructor(access = AccessLevel.PUBLIC)
    @lombok.Value
    public static class OciCredentials {
        /**
         * Each field accepts either its own name or the upper-case secret key, e.g. tenancy or
         * OCI_TENANCY.
         */
        @JsonAlias("OCI_TENANCY")
        String tenancy;
        @JsonAlias("OCI_USER")
        String user;
        @JsonAlias("OCI_FINGERPRINT")
        String fingerPrint;
        @JsonAlias("OCI_PRIVATE_KEY")
        String privateKey;
        /**
         * Never read from the JSON; set only from the separate map entry.
         */
        @JsonIgnore
        String compartmentId;

        /**
         * No-argument constructor for Jackson; it starts every final field at null, and Jackson
         * then fills in the parsed values.
         */
        public OciCredentials(){
            tenancy = null;
            user = null;
            fingerPrint = null;
            privateKey = null;
            compartmentId = null;
        }
    }
}
