/* Stand-in for the host platform (kd.hr.hbp): null-safe string checks. Not the platform's code. */
package kd.hr.hbp.common.util;

import java.util.Objects;

public class HRStringUtils {

    private HRStringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }
}
