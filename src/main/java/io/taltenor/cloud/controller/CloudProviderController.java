/*
 * REST entry point that maps each host, address, region and container path to one provider
 * function and returns that function's result as the response body. Spring builds it through the
 * generated constructor, injecting one bean for each final field, so every function interface must
 * have exactly one matching bean at startup. Calls pass straight through with no checks of their
 * own; only the single-region lookup adds behavior, turning a missing region into a not-found
 * status. Launch, destroy and resize log their request at info level before delegating.
 */
package io.taltenor.cloud.controller;

import io.taltenor.cloud.address.AllocateAddressRequest;
import io.taltenor.cloud.address.AllocateAddressResponse;
import io.taltenor.cloud.address.ReleaseAddressRequest;
import io.taltenor.cloud.address.ReleaseAddressResponse;
import io.taltenor.cloud.container.CreateContainerRequest;
import io.taltenor.cloud.container.CreateContainerResponse;
import io.taltenor.cloud.container.DescribeContainerRequest;
import io.taltenor.cloud.container.DescribeContainerResponse;
import io.taltenor.cloud.container.DestroyContainerRequest;
import io.taltenor.cloud.container.DestroyContainerResponse;
import io.taltenor.cloud.container.RedeployContainerRequest;
import io.taltenor.cloud.container.RedeployContainerResponse;
import io.taltenor.cloud.container.ResizeContainerRequest;
import io.taltenor.cloud.container.ResizeContainerResponse;
import io.taltenor.cloud.container.RestartContainerRequest;
import io.taltenor.cloud.container.RestartContainerResponse;
import io.taltenor.cloud.host.AssociateIpAddressCloudHostRequest;
import io.taltenor.cloud.host.AssociateIpAddressCloudHostResponse;
import io.taltenor.cloud.host.DescribeCloudHostRequest;
import io.taltenor.cloud.host.DescribeCloudHostResponse;
import io.taltenor.cloud.host.DestroyCloudHostRequest;
import io.taltenor.cloud.host.DestroyCloudHostResponse;
import io.taltenor.cloud.host.DisassociateIpAddressCloudHostRequest;
import io.taltenor.cloud.host.DisassociateIpAddressCloudHostResponse;
import io.taltenor.cloud.host.LaunchCloudHostRequest;
import io.taltenor.cloud.host.LaunchCloudHostResponse;
import io.taltenor.cloud.host.RebootCloudHostRequest;
import io.taltenor.cloud.host.RebootCloudHostResponse;
import io.taltenor.cloud.host.ResizeCloudHostRequest;
import io.taltenor.cloud.host.ResizeCloudHostResponse;
import io.taltenor.cloud.host.ResumeCloudHostRequest;
import io.taltenor.cloud.host.ResumeCloudHostResponse;
import io.taltenor.cloud.host.SuspendCloudHostRequest;
import io.taltenor.cloud.host.SuspendCloudHostResponse;
import io.taltenor.cloud.metadata.Region;
import io.taltenor.cloud.spi.AllocateAddress;
import io.taltenor.cloud.spi.AssociateAddressInstance;
import io.taltenor.cloud.spi.CreateContainer;
import io.taltenor.cloud.spi.DescribeContainer;
import io.taltenor.cloud.spi.DescribeInstance;
import io.taltenor.cloud.spi.DestroyContainer;
import io.taltenor.cloud.spi.DestroyInstance;
import io.taltenor.cloud.spi.DisassociateAddressInstance;
import io.taltenor.cloud.spi.LaunchInstance;
import io.taltenor.cloud.spi.RebootInstance;
import io.taltenor.cloud.spi.RedeployContainer;
import io.taltenor.cloud.spi.RegionSupplier;
import io.taltenor.cloud.spi.ReleaseAddress;
import io.taltenor.cloud.spi.ResizeContainer;
import io.taltenor.cloud.spi.ResizeInstance;
import io.taltenor.cloud.spi.RestartContainer;
import io.taltenor.cloud.spi.ResumeInstance;
import io.taltenor.cloud.spi.SuspendInstance;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Hands each request to the provider's SPI bean. A failure answers with its exception's message.
 */
@Slf4j
@RestController
@RequiredArgsConstructor
public class CloudProviderController {

    /**
     * Host operations follow; each is a Function whose apply call does the provider work.
     */
    private final LaunchInstance launchInstance;
    private final DescribeInstance describeInstance;
    private final DestroyInstance destroyInstance;
    private final ResizeInstance resizeInstance;
    private final RebootInstance rebootInstance;
    private final SuspendInstance suspendInstance;
    private final ResumeInstance resumeInstance;
    private final AssociateAddressInstance associateAddressInstance;
    private final DisassociateAddressInstance disassociateAddressInstance;
    /**
     * Address allocation and release; the scheduled cleanup uses the same release interface.
     */
    private final AllocateAddress allocateAddress;
    private final ReleaseAddress releaseAddress;
    /**
     * Supplies region metadata for the two region endpoints.
     */
    private final RegionSupplier regionSupplier;
    /**
     * Container operations; their request and response bodies carry no fields.
     */
    private final CreateContainer createContainer;
    private final DescribeContainer describeContainer;
    private final DestroyContainer destroyContainer;
    private final ResizeContainer resizeContainer;
    private final RestartContainer restartContainer;
    private final RedeployContainer redeployContainer;

    /**
     * Every host endpoint is a POST that binds a JSON body into the request class.
     */
    @PostMapping("/hosts/launch")
    public LaunchCloudHostResponse launch(@RequestBody LaunchCloudHostRequest request) {
        // Logged through the request's toString, which includes the inherited region alongside the
        // launch fields such as name, type, size and tags.
        log.info("Launch {}", request);
        return launchInstance.apply(request);
    }

    @PostMapping("/hosts/describe")
    public DescribeCloudHostResponse describe(@RequestBody DescribeCloudHostRequest request) {
        // Not logged, unlike the state-changing launch, destroy and resize calls.
        return describeInstance.apply(request);
    }

    @PostMapping("/hosts/destroy")
    public DestroyCloudHostResponse destroy(@RequestBody DestroyCloudHostRequest request) {
        // Logged before delegation, so the request appears in logs even when the provider call
        // fails.
        log.info("Destroy {}", request);
        return destroyInstance.apply(request);
    }

    @PostMapping("/hosts/resize")
    public ResizeCloudHostResponse resize(@RequestBody ResizeCloudHostRequest request) {
        // The log line records the requested host type and size before the provider acts.
        log.info("Resize {}", request);
        return resizeInstance.apply(request);
    }

    @PostMapping("/hosts/reboot")
    public RebootCloudHostResponse reboot(@RequestBody RebootCloudHostRequest request) {
        // Delegates without logging; the response carries a public ip field for the rebooted host.
        return rebootInstance.apply(request);
    }

    @PostMapping("/hosts/suspend")
    public SuspendCloudHostResponse suspend(@RequestBody SuspendCloudHostRequest request) {
        // Delegates directly with no logging or validation.
        return suspendInstance.apply(request);
    }

    @PostMapping("/hosts/resume")
    public ResumeCloudHostResponse resume(@RequestBody ResumeCloudHostRequest request) {
        // Resume mirrors suspend: direct delegation, with the answer carrying the host's public ip
        // field.
        return resumeInstance.apply(request);
    }

    @PostMapping("/hosts/associate-address")
    public AssociateIpAddressCloudHostResponse associateAddress(@RequestBody AssociateIpAddressCloudHostRequest request) {
        // Attaches the address named in the request to the instance; the response echoes the
        // public ip.
        return associateAddressInstance.apply(request);
    }

    @PostMapping("/hosts/disassociate-address")
    public DisassociateIpAddressCloudHostResponse disassociateAddress(@RequestBody DisassociateIpAddressCloudHostRequest request) {
        // Detaches the instance's address; only instance id and network identify it.
        return disassociateAddressInstance.apply(request);
    }

    @PostMapping("/addresses/allocate")
    public AllocateAddressResponse allocate(@RequestBody AllocateAddressRequest request) {
        // Allocation returns the provider's response, which includes the address's expiry instant.
        return allocateAddress.apply(request);
    }

    @PostMapping("/addresses/release")
    public ReleaseAddressResponse release(@RequestBody ReleaseAddressRequest request) {
        // Manual release through the same interface the expired-address cleanup calls on its
        // schedule.
        return releaseAddress.apply(request);
    }

    /**
     * The two region endpoints are the only GET mappings.
     */
    @GetMapping("/regions")
    public List<Region> regions() {
        // Lists every region the supplier reports, with no caching here.
        return regionSupplier.listAllRegions();
    }

    /**
     * regionId is handed to the supplier as given; no trimming or case change happens here.
     */
    @GetMapping("/regions/{regionId}")
    public Region region(@PathVariable String regionId) {
        // An unknown id becomes a 404 response whose reason names the requested id; the supplier's
        // Optional decides which.
        return regionSupplier.getRegion(regionId)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "No region " + regionId));
    }

    @PostMapping("/containers/create")
    public CreateContainerResponse createContainer(@RequestBody CreateContainerRequest request) {
        // Container endpoints take and return empty bodies and simply delegate to their functions.
        return createContainer.apply(request);
    }

    @PostMapping("/containers/describe")
    public DescribeContainerResponse describeContainer(@RequestBody DescribeContainerRequest request) {
        return describeContainer.apply(request);
    }

    @PostMapping("/containers/destroy")
    public DestroyContainerResponse destroyContainer(@RequestBody DestroyContainerRequest request) {
        return destroyContainer.apply(request);
    }

    @PostMapping("/containers/resize")
    public ResizeContainerResponse resizeContainer(@RequestBody ResizeContainerRequest request) {
        return resizeContainer.apply(request);
    }

    @PostMapping("/containers/restart")
    public RestartContainerResponse restartContainer(@RequestBody RestartContainerRequest request) {
        return restartContainer.apply(request);
    }

    @PostMapping("/containers/redeploy")
    public RedeployContainerResponse redeployContainer(@RequestBody RedeployContainerRequest request) {
        return redeployContainer.apply(request);
    }
}
