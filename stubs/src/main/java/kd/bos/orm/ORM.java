/* Stand-in for the host platform (kd.bos): the id sequence, shared with the stand-in store. Not the platform's code. */
package kd.bos.orm;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.stub.EntityStore;

public class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityNumber) {
        return EntityStore.nextId();
    }

    public long[] genLongIds(String entityNumber, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = EntityStore.nextId();
        }
        return ids;
    }

    public long[] genLongIds(IDataEntityType type, int count) {
        return genLongIds(type.getName(), count);
    }
}
