package kd.hrmp.hrpi.business.infrastructure.utils;

import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * Select lists built from an entity's metadata.
 */
public class DynamicTransformUtil {

    private DynamicTransformUtil() {
    }

    /** The names of all properties of the entity, comma-joined. */
    public static String getDynamicPropString(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber).getProperties().stream()
            .map(IDataEntityProperty::getName).collect(Collectors.joining(","));
    }
}
