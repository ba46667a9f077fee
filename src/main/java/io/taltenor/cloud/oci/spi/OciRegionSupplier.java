/*
 * Exposes OCI regions held in a region details cache as provider-neutral Region objects, mapping
 * each cached OciRegionDetails through OciRegionMapper.
 */
package io.taltenor.cloud.oci.spi;

import io.taltenor.cloud.RegionDetailsCache;
import io.taltenor.cloud.metadata.Region;
import io.taltenor.cloud.oci.domain.region.OciRegionDetails;
import io.taltenor.cloud.oci.domain.region.OciRegionMapper;
import io.taltenor.cloud.spi.RegionSupplier;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class OciRegionSupplier implements RegionSupplier {

	private final RegionDetailsCache<OciRegionDetails> cache;

	@Autowired
	public OciRegionSupplier(final RegionDetailsCache<OciRegionDetails> cache) {
		this.cache = cache;
	}

	@Override
	public Optional<Region> getRegion(String regionId) {
		// Returns empty when the cache has no entry for the id; no provider call is made here.
		return cache.getRegion(regionId).map(OciRegionMapper.INSTANCE::toRegion);
	}

	@Override
	public List<Region> listAllRegions() {
		// Order follows the cache's getAllRegions result, and a new list is collected on each
		// call.
		return cache.getAllRegions().stream().map(OciRegionMapper.INSTANCE::toRegion)
				.collect(Collectors.toList());
	}

}
