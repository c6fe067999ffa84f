package kd.hrmp.hrpi.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Puts records into the stand-in store and reads them back, for all the tests.
 */
public final class StoreRecords {

    private StoreRecords() {
    }

    /** A new, unsaved record of the entity with the given field/value pairs. */
    public static DynamicObject newRecord(String entity, Object... fieldValues) {
        DynamicObject record = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        for (int i = 0; i < fieldValues.length; i += 2) {
            record.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return record;
    }

    /** Saves one record of the entity with the given field/value pairs and returns its id. */
    public static long save(String entity, Object... fieldValues) {
        DynamicObject record = newRecord(entity, fieldValues);
        new HRBaseServiceHelper(entity).save(new DynamicObject[]{record});
        return record.getLong("id");
    }

    public static DynamicObject load(String entity, long id) {
        return new HRBaseServiceHelper(entity).loadSingle(id);
    }

    public static DynamicObject[] find(String entity, QFilter... filters) {
        return new HRBaseServiceHelper(entity).loadDynamicObjectArray(filters);
    }
}
