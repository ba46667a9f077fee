package io.taltenor.common.util.cloud.aws.secretmanager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltenor.common.util.cloud.secretmanager.SecretManagerTemplate;

import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;
import software.amazon.awssdk.services.secretsmanager.model.ResourceNotFoundException;

/**
 * Reads secrets whose value is a JSON object of strings.
 */
@Slf4j
public class AwsV2SecretManagerTemplate implements SecretManagerTemplate {

    private final SecretsManagerClient client;
    private final ObjectMapper objectMapper = new ObjectMapper();

    public AwsV2SecretManagerTemplate(String region, int maxRetries) {
        this.client = SecretsManagerClient.builder()
                .region(Region.of(region))
                .overrideConfiguration(configuration -> configuration.retryStrategy(retry -> retry.maxAttempts(maxRetries + 1)))
                .build();
    }

    @Override
    public Optional<Map<String, String>> getSecret(String name) {
        try {
            String value = client.getSecretValue(request -> request.secretId(name)).secretString();
            return Optional.of(objectMapper.readValue(value, new TypeReference<Map<String, String>>() { }));
        } catch (ResourceNotFoundException e) {
            log.debug("Secret {} not found", name);
            return Optional.empty();
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Secret %s is not a JSON object of strings".formatted(name), e);
        }
    }
}
