package io.taltenor.common.util.cloud.aws.lock;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBLockClient;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBLockClientOptions;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.Builder;

import software.amazon.awssdk.services.dynamodb.DynamoDbClient;

/**
 * Makes lock clients on a DynamoDB table whose partition key is "key".
 */
@Builder
public class DynamoDBLockFactory {

    private final Supplier<DynamoDbClient> clientProvider;
    private final String lockTableName;
    private final Duration leaseTimeDuration;
    private final boolean heartbeatEnabled;
    private final Duration heartBeatPeriod;

    public AmazonDynamoDBLockClient newLockClient() {
        return new AmazonDynamoDBLockClient(AmazonDynamoDBLockClientOptions.builder(clientProvider.get(), lockTableName)
                .withLeaseDuration(leaseTimeDuration.toMillis())
                .withHeartbeatPeriod(heartBeatPeriod.toMillis())
                .withTimeUnit(TimeUnit.MILLISECONDS)
                .withCreateHeartbeatBackgroundThread(heartbeatEnabled)
                .build());
    }
}
