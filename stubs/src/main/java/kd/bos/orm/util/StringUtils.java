/* Stand-in for the host platform (kd.bos): null-safe string checks. Not the platform's code. */
package kd.bos.orm.util;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }
}
