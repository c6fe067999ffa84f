/* Stand-in for the host platform (kd.bos): loads records of any entity from the stand-in store. Not the platform's code. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;

public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /** The records that pass the filters, by id. */
    public static Map<Object, DynamicObject> loadFromCache(String entityNumber, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject record : EntityStore.query(entityNumber, filters, null, -1)) {
            result.put(record.getPkValue(), record);
        }
        return result;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityNumber) {
        return EntityStore.get(entityNumber, pk);
    }
}
