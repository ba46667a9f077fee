/*
 * Exposes one RetryTemplate bean, taken from Spring Retry's default instance, for injection
 * elsewhere.
 */
package io.taltenor.cloud.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.retry.support.RetryTemplate;

@Configuration
public class ProviderConfiguration {

    /**
     * Three attempts, one second apart.
     */
    @Bean
    public RetryTemplate retryTemplate() {
        return RetryTemplate.defaultInstance();
    }
}
