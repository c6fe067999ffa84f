/* Stand-in for the host platform (kd.bos): null-safe array checks. Not the platform's code. */
package kd.bos.dataentity.utils;

public class ArrayUtils {

    private ArrayUtils() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }
}
