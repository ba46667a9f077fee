/*
 * Wires the service's Spring beans: the per-region instance type loader and the SDK retry policy
 * it uses, and DynamoDB-backed caches of host, host size and region details. It also defines the
 * AWS secrets template that SecretManager reads from, a trace id supplier, the allocated address
 * repository and service, and the DynamoDB lock factory. Every DynamoDB user gets its client
 * through DynamoDBClientProvider::getClient. Because that provider is a @Configuration class, each
 * call returns the one container-managed client rather than building another. Delays, attempt
 * counts, lease times and table names come from properties, with defaults written in the @Value
 * expressions.
 */
package io.taltenor.cloud.oci.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oracle.bmc.Region;
import com.oracle.bmc.core.model.Shape;
import com.oracle.bmc.core.requests.ListShapesRequest;
import com.oracle.bmc.retrier.RetryConfiguration;
import com.oracle.bmc.waiter.DelayStrategy;
import com.oracle.bmc.waiter.TerminationStrategy;

import io.micrometer.tracing.Span;
import io.micrometer.tracing.TraceContext;
import io.micrometer.tracing.Tracer;
import io.taltenor.cloud.AllocatedAddressService;
import io.taltenor.cloud.HostDetailsCache;
import io.taltenor.cloud.HostSizeDetailsCache;
import io.taltenor.cloud.InstanceTypeCache;
import io.taltenor.cloud.RegionDetailsCache;
import io.taltenor.cloud.domain.address.AllocatedAddress;
import io.taltenor.cloud.domain.host.HostSizeDetails;
import io.taltenor.cloud.oci.domain.host.OciHostDetails;
import io.taltenor.cloud.oci.domain.region.OciRegionDetails;
import io.taltenor.common.util.cloud.aws.dynamodb.BaseRepository;
import io.taltenor.common.util.cloud.aws.lock.DynamoDBLockFactory;
import io.taltenor.common.util.cloud.aws.secretmanager.AwsV2SecretManagerTemplate;
import io.taltenor.common.util.cloud.secretmanager.SecretManagerTemplate;

import java.time.Duration;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Slf4j
@Configuration
public class ServiceConfiguration {

    /**
     * The cache is given a loader from region code to the set of shape names offered in the
     * credentials' compartment; when no secret can be read the loader returns an empty set instead
     * of failing.
     */
    @Bean
    protected InstanceTypeCache instanceTypeCache(SecretManager secretManager, OciClientProvider ociClientProvider, RetryConfiguration retryConfiguration){
        return new InstanceTypeCache(region -> {
            log.trace("Loading supported instance types for Oracle region {}", region);
            return secretManager.getSecret()
                    .map(ociCredentials -> {
                        // Builds its own client, closed once the shapes are read, and so reads the
                        // secret a second time in this load.
                        try (var client = ociClientProvider.getComputeClient(Region.fromRegionCode(region))) {
                            // The record iterator requests further pages as the stream consumes
                            // it, each request using the shared retry policy, so the whole shape
                            // list is read before the client closes.
                            var shapes = client.getPaginators().listShapesRecordIterator(ListShapesRequest.builder()
                                    .compartmentId(ociCredentials.getCompartmentId())
                                    .retryConfiguration(retryConfiguration)
                                    .build());
                            return StreamSupport.stream(shapes.spliterator(), false)
                                    .map(Shape::getShape)
                                    .collect(Collectors.toSet());
                        }
                    })
                    .orElse(Set.of());
        });
    }

    // Retries on any failure, with a fixed delay, until the attempt count is reached
    @Bean
    protected RetryConfiguration retryConfiguration(@Value("${io.taltenor.cloud.provisioning.attemptCount:10}") int retryAttempts,
                                                    @Value("${io.taltenor.cloud.provisioning.attemptDelay:PT10S}") Duration timeBetweenRetries){
            // With the default of 10, the SDK stops retrying once ten attempts have been made.
            TerminationStrategy terminationStrategy = context -> context.getAttemptsMade() >= retryAttempts;
            // The delay ignores the attempt count; the default PT10S gives 10000 ms before every
            // retry.
            DelayStrategy delayStrategy = context -> timeBetweenRetries.toMillis();
        return RetryConfiguration.builder()
                .delayStrategy(delayStrategy)
                .terminationStrategy(terminationStrategy)
                .retryCondition(e -> true)
                .build();
    }

    @Bean
    protected HostDetailsCache<OciHostDetails> hostDetailsCache(DynamoDBClientProvider dynamoDbClientProvider, HostSizeDetailsCache hostSizeDetailsCache){
        // Unknown attributes in stored items are ignored, so records with extra fields still load.
        final ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // The supplier builds a new repository and reads every item each time the cache invokes
        // it.
        return new HostDetailsCache<>((() -> new BaseRepository<>(dynamoDbClientProvider::getClient, OciHostDetails.class, objectMapper).getAll()), hostSizeDetailsCache, false, true);
    }

    @Bean
    protected HostSizeDetailsCache hostSizeDetailsCache(DynamoDBClientProvider dynamoDbClientProvider){
        final ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Unlike the other caches, this one receives a supplier of the repository itself, not of
        // its full item list.
        return new HostSizeDetailsCache((() -> new BaseRepository<>(dynamoDbClientProvider::getClient, HostSizeDetails.class, objectMapper)));
    }

    @Bean
    protected RegionDetailsCache<OciRegionDetails> regionCache(DynamoDBClientProvider dynamoDbClientProvider){
        final ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return new RegionDetailsCache<>((() -> new BaseRepository<>(dynamoDbClientProvider::getClient, OciRegionDetails.class, objectMapper).getAll()));
    }

    @Bean
    public SecretManagerTemplate getSecretManagerTemplate(@Value("${cloud.aws.region.static:us-east-1}") String awsRegion,
                                                @Value("${secret-manager.max-retries:15}") int maxRetryAttempts){
        // Defaults to the us-east-1 region and 15 retries when the properties are unset.
        return new AwsV2SecretManagerTemplate(awsRegion, maxRetryAttempts);
    }

    @Bean
    public Supplier<String> traceIdSupplier(Tracer tracer) {
        // Returns null when there is no tracer or no current span, so callers must accept a
        // missing trace id.
        return () -> Optional.ofNullable(tracer)
                .map(Tracer::currentSpan)
                .map(Span::context)
                .map(TraceContext::traceId)
                .orElse(null);
    }

    @Bean
    public BaseRepository<AllocatedAddress, String> addressRepository(DynamoDBClientProvider dynamoDBClientProvider, ObjectMapper objectMapper){
        // Uses the application's injected ObjectMapper, so unknown attributes follow that mapper's
        // settings instead of the lenient mappers built for the caches.
        return new BaseRepository<>(dynamoDBClientProvider::getClient, AllocatedAddress.class, objectMapper);
    }

    @Bean
    public AllocatedAddressService addressService(@Qualifier("addressRepository") BaseRepository<AllocatedAddress, String> addressRepository,
                                                  @Value("${taltenor.address.keep-period:PT3H}") Duration keepPeriod){
        return new AllocatedAddressService(addressRepository, keepPeriod);
    }

    @Bean
    public DynamoDBLockFactory dynamoDBLockClientFactory(final DynamoDBClientProvider dynamoDBClientProvider,
                                                             @Value("${dynamodb.lock.table-name:oci-provider-locks}") final String lockTableName,
                                                             @Value("${dynamodb.lock.lease-duration:PT10S}") final Duration leaseTimeDuration,
                                                             @Value("${dynamodb.lock.heartbeat.enabled:true}") final boolean heartbeatEnabled,
                                                             @Value("${dynamodb.lock.heartbeat.period:PT3S}") final Duration heartBeatPeriod) {

        // Defaults give a 10 second lease with a heartbeat every 3 seconds, so a live holder
        // refreshes its lock about three times per lease; locks are kept in the oci-provider-locks
        // table.
        return DynamoDBLockFactory.builder()
                .clientProvider(dynamoDBClientProvider::getClient)
                .lockTableName(lockTableName)
                .leaseTimeDuration(leaseTimeDuration)
                .heartbeatEnabled(heartbeatEnabled)
                .heartBeatPeriod(heartBeatPeriod)
                .build();
    }

}
