/*
 * Supplies the DynamoDB client bean, built with the AWS SDK's default credential chain and fixed
 * to the us-east-1 region; the other beans reach DynamoDB through its getClient method.
 */
package io.taltenor.cloud.oci.config;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.dynamodb.DynamoDbClient;

@Slf4j
@Configuration
public class DynamoDBClientProvider {

    @Bean
    public DynamoDbClient getClient(){
        AwsCredentialsProvider credentialsProvider = DefaultCredentialsProvider.create();
        // Resolving the credentials here makes a missing credential chain fail when the bean is
        // created rather than on the first request.
        log.debug("credentialsProvider.AWSAccessKey***: {}", credentialsProvider.resolveCredentials().accessKeyId());
        return DynamoDbClient.builder()
                .credentialsProvider(credentialsProvider)
                .region(Region.US_EAST_1)
                .build();
    }
}
