/* Stand-in for the host platform (kd.hr.hbp): emptiness checks and deep copies of entity objects. Not the platform's code. */
package kd.hr.hbp.common.util;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class HRObjectUtils {

    private HRObjectUtils() {
    }

    /** True for null, an empty string, an empty collection, map or array. */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return value instanceof Object[] && ((Object[]) value).length == 0;
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    /** A deep copy of an entity object or a collection of them; other values are given back as they are. */
    public static Object clone(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).copy();
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), rows.getParent());
            rows.forEach(row -> copy.add(row.copy()));
            return copy;
        }
        return value;
    }
}
