/* Stand-in for the host platform (kd.bos): opens transactions over the stand-in store (required joins an open one). Not the platform's code. */
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.stub.EntityStore;

public class TX {

    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    public static TXHandle required() {
        return push(new TXHandle(OPEN.get().peek()));
    }

    public static TXHandle required(String name) {
        return required();
    }

    public static TXHandle requiresNew() {
        return push(new TXHandle(EntityStore.snapshot()));
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }

    private static TXHandle push(TXHandle handle) {
        OPEN.get().push(handle);
        return handle;
    }

    static void pop(TXHandle handle) {
        OPEN.get().remove(handle);
    }
}
