package kd.hrmp.hrpi.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * Reads of entity objects that the module's services share.
 */
public class HRPIDynamicObjectUtil {

    private HRPIDynamicObjectUtil() {
    }

    /**
     * The id held by a base-data field: the pk of a referenced object or a raw id; 0 when empty.
     */
    public static long getBasicDataValue(DynamicObject dy, String field) {
        Object value = dy.get(field);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null ? 0L : dy.getLong(field);
    }

    /**
     * The properties of the records' type; a collection made without a type uses its first record's.
     */
    public static DataEntityPropertyCollection getProperties(DynamicObjectCollection dyColl) {
        if (dyColl.getDynamicObjectType() != null) {
            return dyColl.getDynamicObjectType().getProperties();
        }
        return dyColl.isEmpty() ? new DataEntityPropertyCollection() : dyColl.get(0).getDynamicObjectType().getProperties();
    }
}
