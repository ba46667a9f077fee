package io.taltenor.cloud;

import io.taltenor.cloud.domain.address.AllocatedAddress;
import io.taltenor.common.util.cloud.aws.dynamodb.BaseRepository;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

/**
 * Keeps the record of every address this provider has allocated. An address whose expiresAt has
 * passed is due for release.
 */
@Slf4j
public class AllocatedAddressService {

    private final BaseRepository<AllocatedAddress, String> repository;
    private final Duration keepPeriod;

    public AllocatedAddressService(BaseRepository<AllocatedAddress, String> repository, Duration keepPeriod) {
        this.repository = repository;
        this.keepPeriod = keepPeriod;
    }

    public AllocatedAddress add(AllocatedAddress address) {
        return save(address.toBuilder().createdAt(Instant.now()).build());
    }

    public Optional<AllocatedAddress> get(String ip) {
        return repository.get(ip);
    }

    /**
     * The addresses whose expiration has passed.
     */
    public List<AllocatedAddress> getExpired() {
        Instant now = Instant.now();
        return repository.getAll().stream()
                .filter(address -> address.getExpiresAt() != null && address.getExpiresAt().isBefore(now))
                .toList();
    }

    public void delete(String ip) {
        repository.delete(ip);
    }

    /**
     * The address expires once the keep period has passed from now.
     */
    public AllocatedAddress expire(AllocatedAddress address) {
        return expire(address, Instant.now().plus(keepPeriod));
    }

    public AllocatedAddress expire(AllocatedAddress address, Instant expiresAt) {
        return save(address.toBuilder().expiresAt(expiresAt).build());
    }

    /**
     * Does nothing when there is no record of the ip.
     */
    public void removeExpiration(String ip) {
        get(ip).ifPresent(address -> save(address.toBuilder().expiresAt(null).build()));
    }

    private AllocatedAddress save(AllocatedAddress address) {
        repository.save(address);
        log.trace("Saved address {}", address);
        return address;
    }
}
