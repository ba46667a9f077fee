/*
 * Runs on a schedule, takes a DynamoDB lock so only one instance works per round, then releases
 * each expired address through the provider's release function, one at a time. A failure for one
 * address is logged and the round goes on with the next. The lock is let go when the round ends,
 * whether or not every release succeeded.
 */
package io.taltenor.cloud.config;

import com.amazonaws.services.dynamodbv2.AcquireLockOptions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBLockClient;
import com.amazonaws.services.dynamodbv2.LockItem;

import io.taltenor.cloud.AllocatedAddressService;
import io.taltenor.cloud.address.ReleaseAddressRequest;
import io.taltenor.cloud.domain.address.AllocatedAddress;
import io.taltenor.cloud.spi.ReleaseAddress;
import io.taltenor.common.util.cloud.aws.lock.DynamoDBLockFactory;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Releases the addresses whose expiration has passed. Only the instance of the service that holds
 * the lock does a round; the others skip it.
 */
@Slf4j
@Component
public class ExpiredAddressCleanup {

    /**
     * Every instance uses this same lock name, which is what makes the instances exclude each
     * other.
     */
    private static final String LOCK_NAME = "expired-addresses";

    private final AllocatedAddressService addressService;
    private final ReleaseAddress releaseAddress;
    private final AmazonDynamoDBLockClient lockClient;

    public ExpiredAddressCleanup(AllocatedAddressService addressService,
                                 ReleaseAddress releaseAddress,
                                 DynamoDBLockFactory lockFactory) {
        this.addressService = addressService;
        this.releaseAddress = releaseAddress;
        this.lockClient = lockFactory.newLockClient();
    }

    /**
     * The property sets both the first delay after startup and the pause between the end of one
     * round and the start of the next; five minutes when unset.
     */
    @Scheduled(fixedDelayString = "${taltenor.address.cleanup-period:PT5M}",
            initialDelayString = "${taltenor.address.cleanup-period:PT5M}")
    public void releaseExpiredAddresses() throws InterruptedException {
        Optional<LockItem> lock = lockClient.tryAcquireLock(AcquireLockOptions.builder(LOCK_NAME).build());
        if (lock.isEmpty()) {
            log.info("Lock {} is held elsewhere, skipping this round", LOCK_NAME);
            return;
        }
        // The finally block returns the lock even when listing the expired addresses throws.
        try {
            addressService.getExpired().forEach(this::release);
        } finally {
            lockClient.releaseLock(lock.get());
        }
    }

    /**
     * Builds the release request from the stored record's ip, region and network.
     */
    private void release(AllocatedAddress address) {
        ReleaseAddressRequest request = new ReleaseAddressRequest();
        request.setIp(address.getIp());
        request.setRegion(address.getRegion());
        request.setNetworkId(address.getNetworkId());
        try {
            log.info("Released expired address: {}", releaseAddress.apply(request));
        } catch (Exception e) {
            log.warn("Unable to release expired address {}", address.getIp(), e);
        }
    }
}
