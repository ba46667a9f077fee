/*
 * Launches an OCI compute instance for a host request and returns its id, public IP, shape,
 * username, region and availability domain. Credentials come from SecretManager, and host sizing
 * and region networking come from caches; a supported shape and the newest AVAILABLE marketplace
 * image are then chosen, and any marketplace agreements for that image not yet accepted are
 * signed. A public IP is settled before launch: either a validated pre-allocated reserved address
 * or a newly reserved one recorded in AllocatedAddressService. After the instance is running,
 * network controllers may get a boot volume backup policy, and then the reserved IP is attached.
 * An exception escaping either post-launch step destroys the instance through OciDestroyInstance.
 */
package io.taltenor.cloud.oci.spi;

import com.aventrix.jnanoid.jnanoid.NanoIdUtils;
import com.oracle.bmc.Region;
import com.oracle.bmc.core.BlockstorageClient;
import com.oracle.bmc.core.ComputeClient;
import com.oracle.bmc.core.ComputeWaiters;
import com.oracle.bmc.core.VirtualNetworkClient;
import com.oracle.bmc.core.model.AppCatalogListingResourceVersionSummary;
import com.oracle.bmc.core.model.BootVolumeAttachment;
import com.oracle.bmc.core.model.CreatePublicIpDetails;
import com.oracle.bmc.core.model.CreateVnicDetails;
import com.oracle.bmc.core.model.CreateVolumeBackupPolicyAssignmentDetails;
import com.oracle.bmc.core.model.Image;
import com.oracle.bmc.core.model.Instance;
import com.oracle.bmc.core.model.LaunchInstanceDetails;
import com.oracle.bmc.core.model.LaunchInstanceShapeConfigDetails;
import com.oracle.bmc.core.model.PublicIp;
import com.oracle.bmc.core.model.VolumeBackupPolicyAssignment;
import com.oracle.bmc.core.requests.CreateVolumeBackupPolicyAssignmentRequest;
import com.oracle.bmc.core.requests.GetImageRequest;
import com.oracle.bmc.core.requests.LaunchInstanceRequest;
import com.oracle.bmc.core.requests.ListAppCatalogListingResourceVersionsRequest;
import com.oracle.bmc.core.requests.ListBootVolumeAttachmentsRequest;
import com.oracle.bmc.core.responses.CreateVolumeBackupPolicyAssignmentResponse;
import com.oracle.bmc.core.responses.GetImageResponse;
import com.oracle.bmc.core.responses.LaunchInstanceResponse;
import com.oracle.bmc.core.responses.ListAppCatalogListingResourceVersionsResponse;
import com.oracle.bmc.core.responses.ListBootVolumeAttachmentsResponse;
import com.oracle.bmc.marketplace.MarketplaceClient;
import com.oracle.bmc.marketplace.model.AcceptedAgreementSummary;
import com.oracle.bmc.marketplace.model.AgreementSummary;
import com.oracle.bmc.marketplace.model.CreateAcceptedAgreementDetails;
import com.oracle.bmc.marketplace.requests.CreateAcceptedAgreementRequest;
import com.oracle.bmc.marketplace.requests.GetAgreementRequest;
import com.oracle.bmc.marketplace.requests.ListAcceptedAgreementsRequest;
import com.oracle.bmc.marketplace.requests.ListAgreementsRequest;
import com.oracle.bmc.marketplace.responses.CreateAcceptedAgreementResponse;
import com.oracle.bmc.marketplace.responses.GetAgreementResponse;
import com.oracle.bmc.marketplace.responses.ListAcceptedAgreementsResponse;
import com.oracle.bmc.marketplace.responses.ListAgreementsResponse;
import com.oracle.bmc.retrier.RetryConfiguration;
import com.oracle.bmc.workrequests.WorkRequestClient;
import com.vdurmont.semver4j.Semver;

import io.taltenor.cloud.AllocatedAddressService;
import io.taltenor.cloud.CloudProviderException;
import io.taltenor.cloud.HostDetailsCache;
import io.taltenor.cloud.InstanceTypeCache;
import io.taltenor.cloud.RegionDetailsCache;
import io.taltenor.cloud.domain.address.AllocatedAddress;
import io.taltenor.cloud.host.CloudHostRequest;
import io.taltenor.cloud.host.LaunchCloudHostRequest;
import io.taltenor.cloud.host.LaunchCloudHostResponse;
import io.taltenor.cloud.oci.OciUtilities;
import io.taltenor.cloud.oci.config.OciClientProvider;
import io.taltenor.cloud.oci.config.OciProperties;
import io.taltenor.cloud.oci.config.SecretManager;
import io.taltenor.cloud.oci.domain.host.OciHostDetails;
import io.taltenor.cloud.oci.domain.region.OciRegionDetails;
import io.taltenor.cloud.spi.LaunchInstance;
import io.taltenor.common.util.Helpers;

import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import lombok.val;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Spring component implementing the LaunchInstance SPI for OCI. All collaborators are injected
 * through the package-private constructor and held in final fields, and each launch builds its SDK
 * clients per region from OciClientProvider.
 */
@Slf4j
@Component
public class OciLaunchInstance implements LaunchInstance {
    private final HostDetailsCache<OciHostDetails> hostDetailsCache;
    private final RegionDetailsCache<OciRegionDetails> regionDetailsCache;
    private final InstanceTypeCache instanceTypeCache;
    private final OciClientProvider ociClientProvider;
    private final RetryConfiguration retryConfiguration;
    private final SecretManager secretManager;
    private final OciProperties ociProperties;
    private final OciDestroyInstance destroyInstance;
    private final AllocatedAddressService addressService;
    /**
     * How far into the future a reused pre-allocated address's expiration is set again when a
     * launch or IP assignment fails. It defaults to P30D, the ISO-8601 form of 30 days, when the
     * property is absent.
     */
    private final Duration keepPreAllocatedAddressPeriod;
    /**
     * Provider name stored on newly reserved addresses and compared, ignoring case, against the
     * provider recorded on a pre-allocated address before it is reused.
     */
    private final String provider;

    @Autowired
    OciLaunchInstance(HostDetailsCache<OciHostDetails> hostDetailsCache,
                      RegionDetailsCache<OciRegionDetails> regionDetailsCache,
                      InstanceTypeCache instanceTypeCache,
                      OciClientProvider ociClientProvider,
                      RetryConfiguration retryConfiguration,
                      SecretManager secretManager,
                      OciProperties ociProperties,
                      OciDestroyInstance destroyInstance,
                      AllocatedAddressService addressService,
                      @Value("${taltenor.provider.address.preallocation-period:P30D}") Duration keepPreAllocatedAddressPeriod,
                      @Value("${taltenor.provider.name}") String provider) {
        this.hostDetailsCache = hostDetailsCache;
        this.regionDetailsCache = regionDetailsCache;
        this.instanceTypeCache = instanceTypeCache;
        this.ociClientProvider = ociClientProvider;
        this.retryConfiguration = retryConfiguration;
        this.secretManager = secretManager;
        this.ociProperties = ociProperties;
        this.destroyInstance = destroyInstance;
        this.addressService = addressService;
        this.keepPreAllocatedAddressPeriod = keepPreAllocatedAddressPeriod;
        this.provider = provider;
    }

    @Override
    public LaunchCloudHostResponse apply(LaunchCloudHostRequest request) {
        // Credentials are needed for the compartment id used by the launch, image agreements and
        // IP reservation. A missing secret fails here, before any OCI call is made.
        val credentials = secretManager.getSecret().orElseThrow(
                () -> new IllegalArgumentException("Unable to read secret for OCI from Secrets Manager")
        );

        log.debug("Reading host config from dynamodb cache");
        // The request region may be given as a region code or a region id. The resolved region id
        // is then the key used for both caches and the per-region clients.
        val region = Region.fromRegionCodeOrId(request.getRegion());

        val hostDetails = hostDetailsCache.getByHostTypeAndSize(request.getHostType(), request.getSize())
                .orElseThrow(() -> new IllegalArgumentException(
                        String.format("No host config for type %s and size %s",
                                request.getHostType(), request.getSize())
                ));

        // Candidate instance types for this region, in preference order.
        // findFirstSupportedTypeForLocation below picks the first one the region actually offers.
        val instanceTypes = hostDetails.getInstanceType(region.getRegionId());
        val cpus = hostDetails.getCpus();
        val memoryInGbs = hostDetails.getMemoryInGb();

        log.debug("Reading region data from dynamodb cache");
        val regionDetails = regionDetailsCache.getRegion(region.getRegionId())
                .orElseThrow(() -> new IllegalArgumentException(
                        String.format("No region data for %s", region.getRegionId())
                ));

        val subnetId = regionDetails.getSubnetId();
        // Network controllers get the NC security group; every other host type gets the ER group.
        val securityGroupId = request.getHostType() == CloudHostRequest.HostType.NetworkController
                ? regionDetails.getNcSecurityGroupId()
                : regionDetails.getErSecurityGroupId();

        // A random availability domain is chosen per launch, so repeated launches in one region
        // can land in different domains. Its location code is the availability domain name passed
        // to the launch request.
        val availabilityZoneDetails = Helpers.randomItem(regionDetails.getAvailabilityZones());
        val availabilityZone = availabilityZoneDetails.getLocationCode();

        // Only network controllers carry a backup policy id. For other types the Optional is
        // empty, so the backup step after launch does nothing.
        val ncBackupPolicyId = request.getHostType() == CloudHostRequest.HostType.NetworkController
                ? Optional.of(regionDetails.getNcBackupPolicyId())
                : Optional.<String>empty();

        log.debug("Launching instance in region '{}' and availability domain '{}' using subnetId '{}' and securityGroupId '{}'",
                region.getRegionId(), availabilityZone, subnetId, securityGroupId);
        String shape = instanceTypeCache.findFirstSupportedTypeForLocation(region.getRegionId(), instanceTypes)
                .orElseThrow(() -> new IllegalArgumentException(
                        String.format("Location %s does not support any of the requested instance types.\nRequested types: %s",
                                region.getRegionId(), instanceTypes)
                ));

        val computeClient = ociClientProvider.getComputeClient(region);
        val blockstorageClient = ociClientProvider.getBlockStorageClient(region);
        val marketplaceClient = ociClientProvider.getMarketplaceClient(region);

        // No ephemeral public IP is requested because a reserved public IP is attached separately
        // after launch by associateReservedIpAddress.
        final CreateVnicDetails createVnicDetails = CreateVnicDetails.builder()
                .subnetId(subnetId)
                .nsgIds(List.of(securityGroupId))
                .assignPublicIp(false)
                .build();

        val metadata = new HashMap<String, String>();
        // OCI reads SSH keys and cloud-init data from instance metadata. user_data must be Base64
        // text, and getBytes() here uses the platform default charset.
        metadata.put("ssh_authorized_keys", ociProperties.getPublicKey());
        if (StringUtils.isNotBlank(ociProperties.getUserData())) {
            metadata.put("user_data", Base64.getEncoder().encodeToString(ociProperties.getUserData().getBytes()));
        }

        // Resolving the image can accept marketplace agreements as a side effect, and it happens
        // before any IP is reserved or instance launched.
        val image = getMarketPlaceImage(computeClient, marketplaceClient, credentials);

        // Host tags are copied into a new mutable map under the defined-tag namespace "mop",
        // because definedTags expects a map of namespace to tag map.
        final LaunchInstanceDetails.Builder instanceLaunchConfig = LaunchInstanceDetails.builder()
                .availabilityDomain(availabilityZone)
                .compartmentId(credentials.getCompartmentId())
                .displayName(request.getName())
                .imageId(image.getId())
                .shape(shape)
                .createVnicDetails(createVnicDetails)
                .metadata(metadata)
                .definedTags(Map.of("mop", new HashMap<String, Object>(request.getHostTags())));

        // Only flex shapes allow configuring number of cpus and GB of memory
        if (shape.toLowerCase().contains("flex")) {
            // cpus and memoryInGbs come from the host config. Both must fit the flex shape's
            // allowed ranges, or the launch request will be rejected by OCI.
            log.debug("Shape is '{}', using {} cpus and {} GB of memory", shape, cpus, memoryInGbs);
            LaunchInstanceShapeConfigDetails shapeConfig = LaunchInstanceShapeConfigDetails.builder()
                    .ocpus(cpus)
                    .memoryInGBs(memoryInGbs)
                    .baselineOcpuUtilization(getBaselineOcpuUtilization(hostDetails))
                    .build();
            instanceLaunchConfig.shapeConfig(shapeConfig);
        } else {
            log.debug("Shape is {}", shape);
        }

        final WorkRequestClient workRequestClient = ociClientProvider.getWorkRequestClient(region);
        // The waiters track the launch's work request through the WorkRequestClient, so
        // createInstance can block until the launch completes instead of polling by hand.
        final ComputeWaiters computeWaiters = computeClient.newWaiters(workRequestClient);

        final VirtualNetworkClient virtualNetworkClient = ociClientProvider.getVirtualNetworkClient(region);
        // The public IP is obtained before launching, so an address that fails validation or
        // cannot be reserved stops the flow before any instance exists. A request carrying an IP
        // reuses that pre-allocated address; otherwise a new reserved IP is created and recorded.
        final PublicIp publicIp = Optional.ofNullable(request.getIpAddress())
                .map(ip -> getExistingPublicIp(virtualNetworkClient, request.getNetworkId(), request.getRegion(), ip))
                .orElseGet(() -> createNewPublicIp(virtualNetworkClient, credentials, region, request.getNetworkId()));

        // A launch failure is wrapped with the full request for context. No instance cleanup is
        // attempted on this path; a reused pre-allocated address gets its expiration back.
        Instance instance;
        try {
            instance = createInstance(computeWaiters, instanceLaunchConfig.build());
        } catch (Exception e) {
            // Only a pre-allocated address known to the address service gets its expiration set
            // again. For example, with the default P30D it expires 30 days from now, undoing the
            // removeExpiration done in getExistingPublicIp.
            Optional.ofNullable(request.getIpAddress()).flatMap(addressService::get)
                    .ifPresent(address -> addressService.expire(address, Instant.now().plus(keepPreAllocatedAddressPeriod)));
            throw new CloudProviderException("Error launching instance " + request, e);
        }

        try {
            // attachVolumeToBackupPolicy catches its own lookup and assignment errors and only
            // logs them. Anything else that escapes lands in this catch, which destroys the
            // instance and fails the launch.
            ncBackupPolicyId.ifPresent(backupPolicyId -> attachVolumeToBackupPolicy(computeClient, blockstorageClient, instance, backupPolicyId));
        } catch (Exception e) {
            log.warn("Error assigning backup policy for instance {} - {}", instance.getId(), request, e);
            destroyInstance.destroyInstance(computeClient, virtualNetworkClient, instance.getId(), request.getNetworkId(), request.getRegion());
            throw new CloudProviderException("Error assigning backup policy for instance %s".formatted(instance.getId()) + " - " + request, e);
        }

        final String ipAddress;
        try {
            // By this point the instance is running but has no public address. Attaching the
            // reserved IP is the last step, and its result is the address reported in the
            // response.
            ipAddress = associateReservedIpAddress(request, computeClient, virtualNetworkClient, instance, publicIp);
        } catch (Exception e) {
            log.debug("Removing failed instance {}", instance.getId());

            // In case the allocated address was pre-provisioned and no longer needed, mark it for expiration
            Optional.ofNullable(request.getIpAddress())
                    .ifPresent(ip -> addressService.get(ip)
                            .ifPresentOrElse(
                                    address -> addressService.expire(address, Instant.now().plusMillis(keepPreAllocatedAddressPeriod.toMillis())),
                                    () -> log.debug("Address of instance was not pre-allocated so not updating the expiration")
                            )
                    );

            // The instance is destroyed after the address expiration is handled, so a failed IP
            // assignment leaves neither a running host nor a pre-allocated address held
            // indefinitely.
            destroyInstance.destroyInstance(computeClient, virtualNetworkClient, instance.getId(), request.getNetworkId(), request.getRegion());
            throw new CloudProviderException("Unable to assign static IP for request %s".formatted(request), e);
        }

        // The first five characters of the availability domain name are dropped. For example,
        // 'abcd:XYZ-AD-1' becomes 'XYZ-AD-1'. A null domain stays null in the response.
        val availabilityDomain = Optional.ofNullable(instance.getAvailabilityDomain())
                .map(s -> s.substring(5))
                .orElse(null);

        // instanceType reports the shape actually chosen, which may differ from the first
        // requested instance type.
        return LaunchCloudHostResponse.builder()
                .instanceId(instance.getId())
                .ipAddress(ipAddress)
                .instanceType(shape)
                .username(ociProperties.getUsername())
                .region(region.getRegionId())
                .availabilityZone(availabilityDomain)
                .build();
    }

    /**
     * Reuses an address reserved earlier. It must be recorded in the address service with the same
     * provider, region (both ignoring case) and network as this request. Each mismatch throws
     * before any OCI lookup is made.
     */
    private PublicIp getExistingPublicIp(VirtualNetworkClient virtualNetworkClient, UUID networkId, String region, String ipAddress) {
        log.debug("Getting existing Elastic IP {} for instance", ipAddress);

        val allocatedAddress = addressService.get(ipAddress)
                .orElseThrow(() -> new CloudProviderException("IP address %s has not been pre-allocated, unable to continue".formatted(ipAddress)));

        if (!provider.equalsIgnoreCase(allocatedAddress.getProvider())) {
            throw new IllegalStateException("IP %s is in the wrong provider %s".formatted(ipAddress, allocatedAddress.getProvider()));
        }
        if (!region.equalsIgnoreCase(allocatedAddress.getRegion())) {
            throw new IllegalStateException("IP %s is in the wrong region %s".formatted(ipAddress, allocatedAddress.getRegion()));
        }
        // networkId comes from the request and is compared with equals, so the UUIDs must match
        // exactly.
        if (!networkId.equals(allocatedAddress.getNetworkId())) {
            throw new IllegalStateException("IP %s was pre-allocated for a different network".formatted(ipAddress));
        }

        // The address is looked up in OCI by its IP string. The Assigned lifecycle state means it
        // is already attached elsewhere, so reusing it would take it from another host.
        val publicIp = OciUtilities.findPublicIpAddress(virtualNetworkClient, retryConfiguration, ipAddress);
        if (PublicIp.LifecycleState.Assigned == publicIp.getLifecycleState()) {
            throw new CloudProviderException("IP %s is already assigned to another host".formatted(publicIp.getIpAddress()));
        }

        // The recorded expiration is cleared because the address is about to be used. Failure
        // paths in apply set it again.
        addressService.removeExpiration(publicIp.getIpAddress());
        return publicIp;
    }

    /**
     * Reserves a new public IP in the credentials' compartment, with a random NanoId as its name.
     * The Reserved lifetime keeps the IP independent of any instance, so it survives termination.
     */
    private PublicIp createNewPublicIp(VirtualNetworkClient virtualNetworkClient, SecretManager.OciCredentials credentials, Region region, UUID networkId) {
        PublicIp publicIp;
        try {
            publicIp = OciUtilities.reservePublicIPAddress(virtualNetworkClient, retryConfiguration, credentials.getCompartmentId(),
                    NanoIdUtils.randomNanoId(), region, CreatePublicIpDetails.Lifetime.Reserved);
        } catch (Exception e) {
            // A reservation failure is rethrown as IllegalStateException. Because this runs before
            // launch, no instance cleanup is needed.
            log.warn("Error creating reserved ip for new instance ", e);
            throw new IllegalStateException("Error creating reserved ip for new instance", e);
        }

        // The new address is recorded with this request's network, provider and region id, so a
        // later request can validate and reuse it through getExistingPublicIp.
        val address = addressService.add(AllocatedAddress.builder().ip(publicIp.getIpAddress()).networkId(networkId)
                .provider(provider).region(region.getRegionId()).build());
        log.debug("Stored address {}", address);

        return publicIp;
    }

    /**
     * Attaches the reserved IP to the instance's VNIC via OciUtilities and returns the assigned
     * address string. Any failure is rethrown as IllegalStateException with the instance id and
     * request, for apply to clean up.
     */
    private String associateReservedIpAddress(LaunchCloudHostRequest request, ComputeClient computeClient, VirtualNetworkClient virtualNetworkClient, Instance instance, PublicIp publicIp) {
        String ipAddress;
        try {
            ipAddress = OciUtilities.assignPublicIpAddress(computeClient, virtualNetworkClient, retryConfiguration, instance.getCompartmentId(), instance.getId(), publicIp);
        } catch (Exception e) {
            log.warn("Error assigning ip to new instance " + request, e);
            throw new IllegalStateException("Error assigning ip to new instance %s".formatted(instance.getId()) + " - " + request, e);
        }
        return ipAddress;
    }

    /**
     * Assigns the instance's boot volume to a backup policy when backups are enabled in
     * OciProperties. Lookup and assignment failures are logged and swallowed, so a missing policy
     * assignment never fails the launch.
     */
    private void attachVolumeToBackupPolicy(ComputeClient computeClient, BlockstorageClient blockstorageClient, Instance instance, String backupPolicyId) {
        if (!ociProperties.isBackupEnabled()) {
            log.debug("Backups not enabled, not attaching boot volume to policy for instance {}", instance.getId());
            return;
        }

        String bootVolumeId;
        try {
            // Boot volume attachments are listed by availability domain, compartment and instance
            // id, all taken from the launched instance.
            ListBootVolumeAttachmentsRequest request = ListBootVolumeAttachmentsRequest.builder()
                    .availabilityDomain(instance.getAvailabilityDomain())
                    .compartmentId(instance.getCompartmentId())
                    .instanceId(instance.getId())
                    .build();

            ListBootVolumeAttachmentsResponse response = computeClient.listBootVolumeAttachments(request);

            if (response.getItems() == null || response.getItems().isEmpty()) {
                throw new IllegalStateException("Unable to get BootVolume for instance " + instance.getId());
            }

            // The first attachment is used; an empty or null list is turned into an exception,
            // which the catch below logs before returning.
            BootVolumeAttachment bootVolumeAttachment = response.getItems().get(0);
            bootVolumeId = bootVolumeAttachment.getBootVolumeId();
        } catch (Exception e) {
            log.warn("Unable to retrieve boot volume id for instance {}", instance.getId(), e);
            // Not critical, let it continue
            return;
        }

        try {
            CreateVolumeBackupPolicyAssignmentDetails assignmentDetails = CreateVolumeBackupPolicyAssignmentDetails.builder()
                    .policyId(backupPolicyId)
                    .assetId(bootVolumeId)
                    .build();

            CreateVolumeBackupPolicyAssignmentRequest assignmentRequest = CreateVolumeBackupPolicyAssignmentRequest.builder()
                    .createVolumeBackupPolicyAssignmentDetails(assignmentDetails)
                    .build();

            // The response's assignment carries the ids echoed back by OCI. Those ids, not the
            // inputs, are what gets logged.
            CreateVolumeBackupPolicyAssignmentResponse volumeBackupPolicyAssignment = blockstorageClient.createVolumeBackupPolicyAssignment(assignmentRequest);
            VolumeBackupPolicyAssignment assignment = volumeBackupPolicyAssignment.getVolumeBackupPolicyAssignment();
            log.info("Backup policy attachment {} created for instance {}, asset {}, backup policy {}", assignment.getId(), instance.getId(), assignment.getAssetId(), assignment.getPolicyId());
        } catch (Exception e) {
            // We failed to assign a backup policy but this isn't a reason for failing the host creation
            log.warn("Failed to attach boot volume {} of instance {} to backup policy {}", bootVolumeId, instance.getId(), backupPolicyId, e);
        }
    }

    /**
     * Submits the launch through the waiter, which blocks until the launch work request finishes.
     * It then fetches the instance by id with Running as the target state, so the returned
     * Instance reflects its running state and details such as availability domain and compartment.
     */
    private Instance createInstance(ComputeWaiters computeWaiters, LaunchInstanceDetails launchInstanceDetails) throws Exception {
        log.debug("Submitting launch instance request");
        LaunchInstanceRequest launchInstanceRequest = LaunchInstanceRequest.builder()
                .launchInstanceDetails(launchInstanceDetails)
                .retryConfiguration(retryConfiguration)
                .build();

        LaunchInstanceResponse launchInstanceResponse = computeWaiters
                .forLaunchInstance(launchInstanceRequest)
                .execute();

        log.debug("Instance is online, id is {}", launchInstanceResponse.getInstance().getId());
        Instance instance = OciUtilities.getInstance(computeWaiters, launchInstanceResponse.getInstance().getId(), Instance.LifecycleState.Running);
        log.debug("Launch instance successful {}", instance.getId());
        return instance;
    }

    /**
     * The listing resource id of a catalog version is used as the image id. A null response or
     * null image becomes IllegalStateException naming the catalog listing id.
     */
    private Image getImage(final ComputeClient computeClient, final AppCatalogListingResourceVersionSummary resourceVersion) {
        final GetImageResponse getImageResponse = Optional.ofNullable(computeClient.getImage(GetImageRequest.builder()
                .imageId(resourceVersion.getListingResourceId())
                .build())).orElseThrow(() -> new IllegalStateException("Unable to get image from catalog listing resource " + ociProperties.getCatalogListingId()));

        return Optional.ofNullable(getImageResponse.getImage())
                .orElseThrow(() -> new IllegalStateException("Unable to get image from catalog listing resource " + ociProperties.getCatalogListingId()));
    }

    /**
     * Picks the newest catalog listing version whose image is AVAILABLE and signs that version's
     * outstanding agreements before returning it. If no version qualifies, it throws
     * IllegalStateException.
     */
    private Image getMarketPlaceImage(final ComputeClient computeClient, final MarketplaceClient marketplaceClient, final SecretManager.OciCredentials credentials) {
        final ListAppCatalogListingResourceVersionsResponse listAppCatalogListingResourceVersionsResponse = Optional.ofNullable(
                        computeClient.listAppCatalogListingResourceVersions(
                                ListAppCatalogListingResourceVersionsRequest.builder()
                                        .listingId(ociProperties.getCatalogListingId())
                                        .retryConfiguration(retryConfiguration)
                                        .build())
                )
                .orElseThrow(() ->
                        new IllegalStateException("Unable to get marketplace catalog listing with listingId " + ociProperties.getCatalogListingId()));

        // Versions are parsed as Semver and sorted newest first. For example, 2.10.0 comes before
        // 2.9.1, whereas plain string ordering would put 2.9.1 first.
        final List<AppCatalogListingResourceVersionSummary> versions = listAppCatalogListingResourceVersionsResponse.getItems().stream()
                // Sort descending order
                .sorted((o1, o2) -> {
                    Semver o2Version = new Semver(o2.getListingResourceVersion());
                    Semver o1Version = new Semver(o1.getListingResourceVersion());

                    return o2Version.compareTo(o1Version);
                })
                .toList();

        // Each candidate costs a getImage call, and a null image response throws rather than
        // skipping to the next version.
        for (AppCatalogListingResourceVersionSummary versionSummary : versions) {
            Image image = getImage(computeClient, versionSummary);

            if (Image.LifecycleState.Available == image.getLifecycleState()) {
                // Agreements are checked only for the version actually returned, so versions
                // skipped as not AVAILABLE are never signed.
                val unsignedAgreements = getUnsignedAgreements(marketplaceClient, credentials.getCompartmentId(), versionSummary.getListingResourceVersion());

                if (!unsignedAgreements.isEmpty()) {
                    log.debug("Found {} unsigned agreements for image {}", unsignedAgreements.size(), image.getDisplayName());
                    signAgreements(marketplaceClient, unsignedAgreements, credentials.getCompartmentId(), versionSummary.getListingResourceVersion());
                }

                log.debug("Found Image {} and it's life cycle status is AVAILABLE", image.getDisplayName());
                return image;
            } else {
                log.debug("Found image {} but it's lifecycle state is not AVAILABLE, marked as {}", image.getDisplayName(), image.getLifecycleState());
            }
        }

        throw new IllegalStateException("Unable to get an AVAILABLE image of catalog listingId " + ociProperties.getCatalogListingId());
    }

    /**
     * Returns the agreements for the given listing and package version whose ids are absent from
     * the compartment's accepted agreements. It uses ociProperties.getListingId(), a separate
     * property from the catalog listing id used for images.
     */
    private List<AgreementSummary> getUnsignedAgreements(MarketplaceClient marketplaceClient, String compartmentId, String version) {
        ListAgreementsResponse listAgreementsResponse = marketplaceClient.listAgreements(
                ListAgreementsRequest.builder()
                        .listingId(ociProperties.getListingId())
                        .compartmentId(compartmentId)
                        .packageVersion(version)
                        .retryConfiguration(retryConfiguration)
                        .build());

        // Accepted agreements are listed for the whole listing and compartment without a version
        // filter. An agreement id accepted under any version therefore counts as accepted.
        ListAcceptedAgreementsResponse listAcceptedAgreementsResponse = marketplaceClient.listAcceptedAgreements(
                ListAcceptedAgreementsRequest.builder()
                        .listingId(ociProperties.getListingId())
                        .compartmentId(compartmentId)
                        .retryConfiguration(retryConfiguration)
                        .build());

        Set<String> acceptedAgreementIds =
                listAcceptedAgreementsResponse
                        .getItems().stream()
                        .map(AcceptedAgreementSummary::getAgreementId)
                        .collect(Collectors.toSet());

        return listAgreementsResponse
                .getItems()
                .stream()
                .filter(agreementSummary -> !acceptedAgreementIds.contains(agreementSummary.getId()))
                .collect(Collectors.toList());
    }

    /**
     * Accepts each agreement in order. The full agreement is fetched first because acceptance
     * needs the signature it carries. Accepted agreements are named '<compartmentId>-<version>',
     * and a failure partway leaves earlier agreements accepted.
     */
    private void signAgreements(MarketplaceClient marketplaceClient, List<AgreementSummary> agreements, String compartmentId, String version) {
        for (final AgreementSummary agreementSummary : agreements) {

            final GetAgreementResponse agreement = marketplaceClient.getAgreement(
                    GetAgreementRequest.builder()
                            .listingId(ociProperties.getListingId())
                            .compartmentId(compartmentId)
                            .agreementId(agreementSummary.getId())
                            .packageVersion(version)
                            .retryConfiguration(retryConfiguration)
                            .build());

            final String signature = agreement.getAgreement().getSignature();

            final CreateAcceptedAgreementResponse acceptedAgreement = marketplaceClient.createAcceptedAgreement(
                    CreateAcceptedAgreementRequest.builder()
                            .createAcceptedAgreementDetails(CreateAcceptedAgreementDetails.builder()
                                    .agreementId(agreementSummary.getId())
                                    .displayName(String.format("%s-%s", compartmentId, version))
                                    .compartmentId(compartmentId)
                                    .listingId(ociProperties.getListingId())
                                    .packageVersion(version)
                                    .signature(signature)
                                    .build())
                            .retryConfiguration(retryConfiguration)
                            .build());

            log.debug("Agreement {} created for compartment {} and image {} version {}",
                    acceptedAgreement.getAcceptedAgreement().getAgreementId(), compartmentId, ociProperties.getListingId(), version);
        }
    }

    /**
     * Maps the host config's baseline string to the SDK enum by constant name, so 'Baseline12' is
     * accepted. A name valueOf does not recognise throws IllegalArgumentException and falls back
     * to Baseline11, the same default used when no value is configured.
     */
    private static LaunchInstanceShapeConfigDetails.BaselineOcpuUtilization getBaselineOcpuUtilization(OciHostDetails hostDetails) {
        try {
            LaunchInstanceShapeConfigDetails.BaselineOcpuUtilization baselineOcpuUtilization =
                    Optional.ofNullable(hostDetails.getBaselineOcpuUtilization())
                            .map(LaunchInstanceShapeConfigDetails.BaselineOcpuUtilization::valueOf)
                            .orElse(LaunchInstanceShapeConfigDetails.BaselineOcpuUtilization.Baseline11);

            log.debug("BaselineOcpuUtilization is {}", baselineOcpuUtilization);
            return baselineOcpuUtilization;
        } catch (Exception e) {
            log.info("BaselineOcpuUtilization {} is invalid, using default", hostDetails.getBaselineOcpuUtilization());
            return LaunchInstanceShapeConfigDetails.BaselineOcpuUtilization.Baseline11;
        }
    }
}
