/*
 * Holds settings bound from properties under the oci prefix, such as oci.username or, by relaxed
 * binding, oci.backup-enabled, and exposes them through getters; it is registered as the primary
 * bean of its type.
 */
package io.taltenor.cloud.oci.config;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Getter
@Setter(AccessLevel.PACKAGE)
@NoArgsConstructor
@AllArgsConstructor
@Configuration
@Primary
@ConfigurationProperties(value = "oci")
public class OciProperties {

    boolean regionDataFromProperties;

    String username;

    String publicKey;

    String listingId;
    String catalogListingId;
    String userData;

    boolean backupEnabled;
}
