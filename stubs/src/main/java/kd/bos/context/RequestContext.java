/* Stand-in for the host platform (kd.bos): the current request's user; the id comes from the setting kd.userId (default 1). Not the platform's code. */
package kd.bos.context;

public class RequestContext {

    private static final RequestContext INSTANCE = new RequestContext();

    private RequestContext() {
    }

    public static RequestContext get() {
        return INSTANCE;
    }

    public long getCurrUserId() {
        return Long.parseLong(System.getProperty("kd.userId", "1"));
    }
}
