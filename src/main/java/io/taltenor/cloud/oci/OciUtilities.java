/*
 * Wraps Oracle Cloud Infrastructure SDK calls for compute instances, their network interfaces,
 * public and private IPs, and boot volumes. Lombok's UtilityClass makes every member static, so
 * callers pass the SDK clients and retry settings into each call, and the address retry template
 * is the only shared state. Most lookups follow the same chain: instance, then its first VNIC
 * attachment, then the VNIC, then its IP or boot volume. Reserving a public IP with
 * reservePublicIPAddress must come before binding it with assignPublicIpAddress, because binding
 * needs the reserved IP's id.
 */
package io.taltenor.cloud.oci;

import com.google.common.collect.Iterables;
import com.oracle.bmc.Region;
import com.oracle.bmc.core.BlockstorageClient;
import com.oracle.bmc.core.ComputeClient;
import com.oracle.bmc.core.ComputeWaiters;
import com.oracle.bmc.core.VirtualNetworkClient;
import com.oracle.bmc.core.model.BootVolume;
import com.oracle.bmc.core.model.BootVolumeAttachment;
import com.oracle.bmc.core.model.CreatePublicIpDetails;
import com.oracle.bmc.core.model.GetPublicIpByIpAddressDetails;
import com.oracle.bmc.core.model.Instance;
import com.oracle.bmc.core.model.PrivateIp;
import com.oracle.bmc.core.model.PublicIp;
import com.oracle.bmc.core.model.UpdatePublicIpDetails;
import com.oracle.bmc.core.model.Vnic;
import com.oracle.bmc.core.model.VnicAttachment;
import com.oracle.bmc.core.requests.CreatePublicIpRequest;
import com.oracle.bmc.core.requests.GetBootVolumeRequest;
import com.oracle.bmc.core.requests.GetInstanceRequest;
import com.oracle.bmc.core.requests.GetPublicIpByIpAddressRequest;
import com.oracle.bmc.core.requests.GetVnicRequest;
import com.oracle.bmc.core.requests.ListBootVolumeAttachmentsRequest;
import com.oracle.bmc.core.requests.ListPrivateIpsRequest;
import com.oracle.bmc.core.requests.ListVnicAttachmentsRequest;
import com.oracle.bmc.core.requests.UpdatePublicIpRequest;
import com.oracle.bmc.core.responses.CreatePublicIpResponse;
import com.oracle.bmc.core.responses.GetInstanceResponse;
import com.oracle.bmc.core.responses.GetPublicIpByIpAddressResponse;
import com.oracle.bmc.core.responses.GetVnicResponse;
import com.oracle.bmc.core.responses.ListBootVolumeAttachmentsResponse;
import com.oracle.bmc.core.responses.ListPrivateIpsResponse;
import com.oracle.bmc.retrier.RetryConfiguration;

import io.taltenor.cloud.CloudProviderException;
import io.taltenor.cloud.ProviderUtilities;

import java.time.Duration;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.springframework.retry.support.RetryTemplate;
import org.springframework.util.CollectionUtils;

@UtilityClass
@Slf4j
public class OciUtilities {

  /**
   * Shared by every call to getPublicIpAddressDetails and used nowhere else. ProviderUtilities
   * builds it from the count three, a two second duration and the two exception types listed.
   */
  private final RetryTemplate addressRetryTemplate = ProviderUtilities.newRetryTemplate(
          3,
          Duration.ofSeconds(2),
          Set.of(IllegalArgumentException.class, IllegalStateException.class)
  );



  /**
   * Returns the instance on the first successful read, because passing every lifecycle state means
   * any state it reports satisfies the waiter.
   */
  public Instance getInstance(ComputeWaiters computeWaiters, String instanceId)
          throws Exception {

    return getInstance(computeWaiters, instanceId, Instance.LifecycleState.values());
  }

  /**
   * Blocks inside the SDK waiter until the instance reaches one of targetState, then returns the
   * instance from that final response. Waiter failures surface as the declared Exception.
   */
  public Instance getInstance(ComputeWaiters computeWaiters, String instanceId,
                              Instance.LifecycleState... targetState)
          throws Exception {

    GetInstanceRequest getInstanceRequest =
            GetInstanceRequest.builder().instanceId(instanceId).build();

    GetInstanceResponse getInstanceResponse =
            computeWaiters.forInstance(getInstanceRequest, targetState).execute();

    log.debug("Found instance {}", instanceId);

    return getInstanceResponse.getInstance();
  }

  /**
   * Resolves the address through getInstanceVnic. A missing VNIC and a VNIC without a public IP
   * both reach orElseThrow, because Optional.map turns a null getPublicIp into an empty Optional.
   * Callers therefore get an IllegalStateException rather than null.
   */
  public String getInstanceIpAddress(ComputeClient computeClient, VirtualNetworkClient networkClient,
                                     String compartmentId, String instanceId, Region region) {

    Optional<Vnic> vnic =
            getInstanceVnic(computeClient, networkClient, compartmentId, instanceId, region);

    String publicIp = vnic
            .map(Vnic::getPublicIp)
            .orElseThrow(() -> new IllegalStateException(
            String.format(
                    "Public IP not found for compute instance id %s in region %s",
                    instanceId, region)));

    log.info("Public ip address of instance {}: {}", instanceId, publicIp);

    return publicIp;
  }

  /**
   * Uses only the first VNIC attachment the paginator yields, so an instance with several VNICs is
   * answered from whichever attachment comes first. Only IllegalStateException is caught, which
   * includes the one thrown below. SDK errors from either client still reach the caller.
   */
  public Optional<Vnic> getInstanceVnic(ComputeClient computeClient,
                                        VirtualNetworkClient virtualNetworkClient,
                                        String compartmentId, String instanceId, Region region) {

    try {
      Iterable<VnicAttachment> vnicAttachmentsIterable =
              computeClient.getPaginators()
                      .listVnicAttachmentsRecordIterator(ListVnicAttachmentsRequest.builder()
                              .compartmentId(compartmentId).instanceId(instanceId).build());

      // An instance with no attachments throws here, and the catch below turns that into an empty
      // Optional.
      if (vnicAttachmentsIterable == null || Iterables.isEmpty(vnicAttachmentsIterable)) {
        throw new IllegalStateException(
                String.format(
                        "Virtual network interface not found for compute instance id %s in region %s",
                        instanceId, region));
      }

      GetVnicResponse getVnicResponse =
              virtualNetworkClient.getVnic(GetVnicRequest.builder()
                      .vnicId(vnicAttachmentsIterable.iterator().next().getVnicId())
                      .build());

      // A null response and a response without a VNIC both become an empty Optional.
      return Optional.ofNullable(getVnicResponse).map(GetVnicResponse::getVnic);
    } catch (IllegalStateException e) {
      log.debug("Unable to get VNIC for instance {}", instanceId, e);

      return Optional.empty();
    }
  }

  /**
   * Creates a public IP with the given lifetime and names it after instanceName. No private IP is
   * set on the request, so the address stays unbound until assignPublicIpAddress binds it. region
   * is used only in the error message.
   */
  public PublicIp reservePublicIPAddress(VirtualNetworkClient virtualNetworkClient,
                                         RetryConfiguration retryConfiguration, String compartmentId, String instanceName,
                                         Region region, CreatePublicIpDetails.Lifetime lifetime) {

    CreatePublicIpDetails createPublicIpDetails = CreatePublicIpDetails.builder()
            .compartmentId(compartmentId).displayName(instanceName).lifetime(lifetime).build();

    // A fresh token per call lets the SDK retry this one request under retryConfiguration as the
    // same create. Each new call sends a new token and so asks for a new address.
    String opcRetryToken = UUID.randomUUID().toString();

    CreatePublicIpRequest createPublicIpRequest =
            CreatePublicIpRequest.builder().createPublicIpDetails(createPublicIpDetails)
                    .opcRetryToken(opcRetryToken).retryConfiguration(retryConfiguration).build();

    try {
      CreatePublicIpResponse createPublicIPResponse =
              virtualNetworkClient.createPublicIp(createPublicIpRequest);

      return createPublicIPResponse.getPublicIp();
    } catch (Exception e) {
      // Any failure becomes an IllegalStateException whose message carries the caught exception's
      // text. The exception itself is not attached as the cause.
      throw new IllegalStateException(
              String.format("Unable to create public IP in compartment : %s and region : %s ; reason %s",
                      compartmentId, region, e));
    }
  }

  /**
   * Unlike findPublicIpAddress, this lookup never throws for a failed call. The exception goes to
   * the shared retry template, and once the template stops, the recovery callback answers with an
   * empty Optional. An address whose response has no public IP also yields an empty Optional.
   */
  public Optional<PublicIp> getPublicIpAddressDetails(VirtualNetworkClient virtualNetworkClient,
                                                      RetryConfiguration retryConfiguration, String ipAddress) {

    return addressRetryTemplate.execute(
            retryContext -> {
              log.debug("Getting details of IP address {}", ipAddress);

              GetPublicIpByIpAddressDetails getPublicIpByIpAddressDetails =
                      GetPublicIpByIpAddressDetails.builder().ipAddress(ipAddress).build();

              GetPublicIpByIpAddressRequest getPublicIPByAddress =
                      GetPublicIpByIpAddressRequest.builder()
                              .getPublicIpByIpAddressDetails(getPublicIpByIpAddressDetails)
                              .retryConfiguration(retryConfiguration).build();

              GetPublicIpByIpAddressResponse getPublicIpByIpAddressResponse =
                      virtualNetworkClient.getPublicIpByIpAddress(getPublicIPByAddress);

              return Optional.ofNullable(getPublicIpByIpAddressResponse.getPublicIp());
            },
            context -> {
              // Recovery callback: log the failure and return an empty Optional
              log.debug("Failed to read IP address {}: {}", ipAddress, context.getLastThrowable().getMessage());
              return Optional.empty();
            }
    );
  }

  /**
   * Binds an already reserved public IP to the instance's private IP by setting the public IP's
   * privateIpId. Returns the address string held in the passed publicIp, not a value read back
   * from the service.
   */
  public String assignPublicIpAddress(ComputeClient computeClient,
                                      VirtualNetworkClient virtualNetworkClient,
                                      RetryConfiguration retryConfiguration, String compartmentId,
                                      String instanceId, PublicIp publicIp) {

    // getPrivateIPAddress throws IllegalStateException itself when no VNIC or private IP is found.
    // This CloudProviderException is reached only when the first listed private IP is null.
    PrivateIp privateIPDetails =
            getPrivateIPAddress(computeClient, virtualNetworkClient, retryConfiguration, compartmentId,
                    instanceId).orElseThrow(() -> new CloudProviderException(
                    String.format("Unable to retrieve private ip details for instance %s in compartment id %s",
                            instanceId, compartmentId)));

    UpdatePublicIpRequest updatePublicIpRequest =
            UpdatePublicIpRequest.builder().publicIpId(publicIp.getId())
                    .updatePublicIpDetails(
                            UpdatePublicIpDetails.builder().privateIpId(privateIPDetails.getId()).build())
                    .retryConfiguration(retryConfiguration).build();

    try {
      virtualNetworkClient.updatePublicIp(updatePublicIpRequest);

      String newPrimaryIpAddress = publicIp.getIpAddress();

      log.info("Successfully assigned public ip {} to instance {}", publicIp.getIpAddress(), instanceId);

      return newPrimaryIpAddress;

    } catch (Exception e) {
      // Failures of the update are rethrown with the cause chained, and the message names the
      // whole publicIp object.
      throw new IllegalStateException("Unable to assign reserved public ip address %s to instance %s".formatted(publicIp, instanceId), e);
    }

  }

  /**
   * Looks up a public IP by address with no retry template around the call. Every failure,
   * including a not-found answer from the service, becomes an IllegalStateException carrying the
   * caught exception's text.
   */
  public PublicIp findPublicIpAddress(VirtualNetworkClient virtualNetworkClient, RetryConfiguration retryConfiguration, String ipAddress) {

    final GetPublicIpByIpAddressRequest request =
            GetPublicIpByIpAddressRequest.builder()
                    .retryConfiguration(retryConfiguration)
                    .getPublicIpByIpAddressDetails(GetPublicIpByIpAddressDetails.builder().ipAddress(ipAddress).build())
                    .build();

    try {
      final GetPublicIpByIpAddressResponse response = virtualNetworkClient.getPublicIpByIpAddress(request);

      return response.getPublicIp();

    } catch (Exception e) {
      throw new IllegalStateException(String.format("Unable to find public IP %s ; reason %s", ipAddress, e));
    }
  }

  /**
   * Follows the same first-attachment path as getInstanceVnic but catches nothing. It then lists
   * private IPs using the VNIC's private address, subnet and VLAN, and returns the first match.
   * Each not-found step throws IllegalStateException instead of returning empty.
   */
  public Optional<PrivateIp> getPrivateIPAddress(ComputeClient computeClient,
                                                 VirtualNetworkClient virtualNetworkClient,
                                                 RetryConfiguration retryConfiguration, String compartmentId, String instanceId) {

    Iterable<VnicAttachment> vnicAttachmentsIterable =
            computeClient.getPaginators().listVnicAttachmentsRecordIterator(ListVnicAttachmentsRequest
                    .builder().compartmentId(compartmentId).instanceId(instanceId)
                    .retryConfiguration(retryConfiguration).build());

    if (vnicAttachmentsIterable == null || Iterables.isEmpty(vnicAttachmentsIterable)) {

      throw new IllegalStateException(
              String.format("Virtual network interface not found for compute instance id %s",
                      instanceId));
    }

    GetVnicResponse getVnicResponse = virtualNetworkClient.getVnic(
            GetVnicRequest.builder().vnicId(vnicAttachmentsIterable.iterator().next().getVnicId())
                    .build());

    if (getVnicResponse == null || getVnicResponse.getVnic() == null) {

      throw new IllegalStateException(
              String.format("Virtual network interface not found for compute instance id %s",
                      instanceId));

    } else {

      // The filter values all come from the VNIC, so the listing targets the private IP record
      // behind that address. assignPublicIpAddress binds to that record's id, not to the address
      // string.
      ListPrivateIpsRequest listPrivateIPRequest = ListPrivateIpsRequest.builder()
              .ipAddress(getVnicResponse.getVnic().getPrivateIp())
              .subnetId(getVnicResponse.getVnic().getSubnetId())
              .vlanId(getVnicResponse.getVnic().getVlanId())
              .retryConfiguration(retryConfiguration)
              .build();

      ListPrivateIpsResponse listPrivateIPResponse =
              virtualNetworkClient.listPrivateIps(listPrivateIPRequest);

      if (listPrivateIPResponse == null
              || CollectionUtils.isEmpty(listPrivateIPResponse.getItems())) {
        throw new IllegalStateException(String.format("Private IP not found for compute instance id %s",
                instanceId));
      } else {
        // ofNullable only matters for a null first element, since an empty list has already thrown
        // above.
        return Optional.ofNullable(listPrivateIPResponse.getItems().get(0));
      }
    }
  }

  /**
   * Reads the instance's boot volume in the given availability domain, using only the first
   * attachment from a single list response. No attachment yields an empty Optional. Any exception
   * from either client also yields an empty Optional and is logged at debug level.
   */
  public Optional<BootVolume> getBootVolume(ComputeClient computeClient,
                                            BlockstorageClient blockstorageClient, String compartmentId, String availabilityDomain,
                                            String instanceId) {

    try {
      ListBootVolumeAttachmentsResponse listBootVolumeAttachmentsResponse =
              computeClient.listBootVolumeAttachments(
                      ListBootVolumeAttachmentsRequest.builder().compartmentId(compartmentId)
                              .availabilityDomain(availabilityDomain).instanceId(instanceId).build());

      if (!listBootVolumeAttachmentsResponse.getItems().isEmpty()) {

        BootVolumeAttachment attachment =
                listBootVolumeAttachmentsResponse.getItems().iterator().next();

        return Optional.ofNullable(
                blockstorageClient
                        .getBootVolume(GetBootVolumeRequest.builder()
                                .bootVolumeId(attachment.getBootVolumeId()).build())
                        .getBootVolume());
      } else {
        return Optional.empty();
      }
    } catch (Exception e) {
      log.debug("Unable to get boot volume for instance {}", instanceId, e);

      return Optional.empty();
    }
  }

}
