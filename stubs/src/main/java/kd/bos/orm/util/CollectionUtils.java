/* Stand-in for the host platform (kd.bos): null-safe collection checks. Not the platform's code. */
package kd.bos.orm.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean contains(Iterator<?> iterator, Object value) {
        while (iterator != null && iterator.hasNext()) {
            if (Objects.equals(iterator.next(), value)) {
                return true;
            }
        }
        return false;
    }
}
