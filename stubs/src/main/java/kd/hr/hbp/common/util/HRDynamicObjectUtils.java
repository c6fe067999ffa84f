/* Stand-in for the host platform (kd.hr.hbp): copies the values of one entity object into another. Not the platform's code. */
package kd.hr.hbp.common.util;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class HRDynamicObjectUtils {

    private HRDynamicObjectUtils() {
    }

    public static void copy(DynamicObject source, DynamicObject target) {
        copy(source, target, Collections.emptySet(), true);
    }

    /** Copies every value the target's type holds, but the ignored ones; entries too when copyEntry. */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreFields, boolean copyEntry) {
        DynamicObject copy = source.copy();
        for (Map.Entry<String, Object> entry : copy.rawValues().entrySet()) {
            String name = entry.getKey();
            boolean known = target.getDynamicObjectType().getProperty(name) != null
                || source.getDynamicObjectType().getProperty(name) == null;
            if (!known || ignoreFields.contains(name) || (!copyEntry && entry.getValue() instanceof DynamicObjectCollection)) {
                continue;
            }
            target.rawValues().put(name, entry.getValue());
        }
    }
}
