/*
 * MapStruct contract that turns region records into the shared Region type, skipping null source
 * values and fixing provider to "OCI". INSTANCE loads the implementation that MapStruct locates by
 * its Impl name.
 */
package io.taltenor.cloud.oci.domain.region;

import io.taltenor.cloud.metadata.Region;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.factory.Mappers;

@Mapper(
        nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS)
public interface OciRegionMapper {

    OciRegionMapper INSTANCE = Mappers.getMapper(OciRegionMapper.class);

    @Mappings({
            @Mapping(target = "provider", constant = "OCI"),
            @Mapping(target = ".", source = "region")
    })
    Region toRegion(OciRegionDetails region);
}
