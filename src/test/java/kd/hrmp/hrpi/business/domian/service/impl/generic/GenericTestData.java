/*
 * Builds unsaved records through StoreRecords.newRecord, saves them through HRBaseServiceHelper,
 * groups them into typed collections and wraps those in the nested map read by the generic
 * service's batch methods.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrpi.business.StoreRecords;

/**
 * Records for the tests of the generic person-data service and its save rules: built from field/value pairs,
 * stored when asked.
 */
public final class GenericTestData {

    private GenericTestData() {
    }

    public static DynamicObject newDy(String entity, Object... fieldValues) {
        return StoreRecords.newRecord(entity, fieldValues);
    }

    /** Stores a new record and returns it with its id. */
    public static DynamicObject store(String entity, Object... fieldValues) {
        DynamicObject dy = newDy(entity, fieldValues);
        // Saving through the helper gives the passed object its id, so the returned record can be
        // reloaded by it.
        new HRBaseServiceHelper(entity).save(new DynamicObject[]{dy});
        return dy;
    }

    public static DynamicObjectCollection coll(DynamicObject... dys) {
        // The collection type comes from the first record's extend name, so at least one record is
        // needed (dys[0] on an empty array throws). All records should belong to that entity.
        DynamicObjectCollection coll = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(
                dys[0].getDataEntityType().getExtendName()), null);
        Collections.addAll(coll, dys);
        return coll;
    }

    /** {"data": [{"hisDyns": coll}, ...]} */
    public static Map<String, Object> param(DynamicObjectCollection... colls) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObjectCollection coll : colls) {
            // Adds one item per collection, so two collections of one entity give two items in
            // data.
            data.add(Collections.singletonMap("hisDyns", coll));
        }
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("data", data);
        return paramMap;
    }

    public static Date date(int year, int month, int day) {
        // Midnight in the JVM default zone. Values built in the same run compare equal with stored
        // dates.
        return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
