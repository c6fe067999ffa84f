/* Stand-in for the host platform (kd.hr.hbp): null-safe map checks. Not the platform's code. */
package kd.hr.hbp.common.util;

import java.util.Map;

public class HRMapUtils {

    private HRMapUtils() {
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }
}
