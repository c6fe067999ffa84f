/*
 * Stand-in for the host platform (kd.hr.hbp): reads and writes one entity's records in the stand-in store.
 * load* give full copies; query* give copies that hold the id and the selected properties only (a dotted
 * name selects its first reference); queryOriginal* give flat rows keyed by the selected names, references
 * as ids. Not the platform's code.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null, -1);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return query(selectFields, filters, orderBy, -1);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy, int top) {
        return EntityStore.query(entityName, filters, orderBy, top).stream().map(record -> select(record, selectFields))
            .toArray(DynamicObject[]::new);
    }

    /**
     * The record with only its id and the selected paths; all of it when nothing is named. A reference
     * named alone (or as x.id or x_id) keeps its id; a path through it keeps only what the path names.
     */
    private static DynamicObject select(DynamicObject record, String selectFields) {
        if (selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())) {
            return record;
        }
        DynamicObject selected = new DynamicObject(record.getDynamicObjectType());
        selected.rawValues().put("id", record.rawValues().get("id"));
        for (String field : selectFields.split(",")) {
            copyPath(record, selected, field.trim().split("\\s")[0]);
        }
        return selected;
    }

    private static void copyPath(DynamicObject from, DynamicObject to, String path) {
        int dot = path.indexOf('.');
        String name = dot < 0 ? path : path.substring(0, dot);
        if (name.endsWith("_id") && !from.rawValues().containsKey(name)) {
            name = name.substring(0, name.length() - 3);
            dot = -1;
        }
        if (!from.rawValues().containsKey(name)) {
            return;
        }
        String rest = dot < 0 ? "id" : path.substring(dot + 1);
        Object value = from.get(name);
        Object part = to.rawValues().get(name);
        if (part instanceof DynamicObject && "id".equals(rest)) {
            ((DynamicObject) part).rawValues().put("id", ((DynamicObject) value).getPkValue());
            return;
        }
        if (!(value instanceof DynamicObject) || "id".equals(rest)) {
            to.rawValues().put(name, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : from.rawValues().get(name));
            return;
        }
        if (!(part instanceof DynamicObject)) {
            DynamicObject shell = new DynamicObject(((DynamicObject) value).getDynamicObjectType());
            if (part != null) {
                shell.rawValues().put("id", part);
            }
            part = shell;
            to.rawValues().put(name, part);
        }
        copyPath((DynamicObject) value, (DynamicObject) part, rest);
    }

    public DynamicObject queryOne(Object pk) {
        return EntityStore.get(entityName, pk);
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        DynamicObject record = EntityStore.get(entityName, pk);
        return record == null ? null : select(record, selectFields);
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return queryOne(selectFields, new QFilter[] {filter});
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] rows = query(selectFields, filters, null, 1);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalArray(selectFields, filters, null);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(selectFields, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        List<String> names = Arrays.stream(selectFields.split(",")).map(String::trim).filter(s -> !s.isEmpty())
            .collect(Collectors.toList());
        for (DynamicObject record : EntityStore.query(entityName, filters, orderBy, -1)) {
            DynamicObject row = new DynamicObject(rowType);
            for (String name : names) {
                String[] alias = name.split("\\s+(?i:as)\\s+");
                row.rawValues().put(alias.length > 1 ? alias[1].trim() : name, QFilter.pathValues(record, alias[0].trim()).get(0));
            }
            rows.add(row);
        }
        return rows;
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return EntityStore.query(entityName, filters, null, -1).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject record = EntityStore.get(entityName, pk);
            if (record != null) {
                result.add(record);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** The one record that passes the filters, null when none; more than one is an error. */
    public DynamicObject loadDynamicObject(QFilter[] filters) {
        List<DynamicObject> rows = EntityStore.query(entityName, filters, null, -1);
        if (rows.size() > 1) {
            throw new KDBizException("more than one " + entityName + " record matches " + Arrays.toString(filters));
        }
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject loadSingle(Object pk) {
        return EntityStore.get(entityName, pk);
    }

    public Object[] save(DynamicObject[] objects) {
        return EntityStore.save(entityName, objects);
    }

    public Object[] save(DynamicObjectCollection objects) {
        return EntityStore.save(entityName, objects.toArray(new DynamicObject[0]));
    }

    public void updateOne(DynamicObject object) {
        EntityStore.save(entityName, new DynamicObject[] {object});
    }

    public void deleteByFilter(QFilter[] filters) {
        EntityStore.delete(entityName, EntityStore.query(entityName, filters, null, -1).stream()
            .map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }
}
