/* Stand-in for the host platform (kd.bos): a transaction over the stand-in store; close() after markRollback() puts the store back. Not the platform's code. */
package kd.bos.db.tx;

import kd.bos.stub.EntityStore;

public class TXHandle implements AutoCloseable {

    private final TXHandle outer;
    private final Object snapshot;
    private boolean rollback;
    private boolean closed;

    TXHandle(TXHandle outer) {
        this.outer = outer;
        this.snapshot = outer == null ? EntityStore.snapshot() : null;
    }

    TXHandle(Object snapshot) {
        this.outer = null;
        this.snapshot = snapshot;
    }

    public void markRollback() {
        rollback = true;
        if (outer != null) {
            outer.markRollback();
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this);
        if (rollback && snapshot != null) {
            EntityStore.restore(snapshot);
        }
    }
}
