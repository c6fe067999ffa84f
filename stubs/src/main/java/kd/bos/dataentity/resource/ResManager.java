/* Stand-in for the host platform (kd.bos): resource texts; returns the given text, formatted only when arguments are given. Not the platform's code. */
package kd.bos.dataentity.resource;

public class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
