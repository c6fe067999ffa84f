/*
 * Stand-in for the host platform's database: the records of every entity, in memory, shared by the whole JVM.
 * Records are kept as copies with references as ids; what is read is a copy, so a change is stored only by
 * saving. Not the platform's code.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

public final class EntityStore {

    private static final AtomicLong IDS = new AtomicLong(1_000_000L);
    private static Map<String, LinkedHashMap<Long, DynamicObject>> data = new HashMap<>();

    private EntityStore() {
    }

    /** Empties every entity. */
    public static synchronized void reset() {
        data = new HashMap<>();
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    /** Inserts or updates (by id; a zero id gets a new one) and gives back the same objects, ids set. */
    public static synchronized DynamicObject[] save(String entity, DynamicObject[] objects) {
        LinkedHashMap<Long, DynamicObject> table = data.computeIfAbsent(entity, k -> new LinkedHashMap<>());
        for (DynamicObject object : objects) {
            assignIds(object);
            DynamicObject stored = toStored(object, new DynamicObject(EntityMetadataCache.getDataEntityType(entity)));
            DynamicObject existing = table.get(object.getLong("id"));
            if (existing == null) {
                table.put(object.getLong("id"), stored);
            } else {
                existing.rawValues().putAll(stored.rawValues());
            }
        }
        return objects;
    }

    /** Copies of the records that pass every filter, ordered as "a asc, b desc" says, at most top (top <= 0: all). */
    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : data.getOrDefault(entity, new LinkedHashMap<>()).values()) {
            DynamicObject copy = record.copy();
            if (QFilter.testAll(filters, copy)) {
                result.add(copy);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            result.sort(comparator(orderBy));
        }
        return top > 0 && result.size() > top ? new ArrayList<>(result.subList(0, top)) : result;
    }

    /** A copy of the record with that id, or null. */
    public static synchronized DynamicObject get(String entity, Object id) {
        Long key = DynamicObject.idOf(id);
        DynamicObject record = data.getOrDefault(entity, new LinkedHashMap<>()).get(key);
        return record == null ? null : record.copy();
    }

    public static synchronized int delete(String entity, Collection<?> ids) {
        LinkedHashMap<Long, DynamicObject> table = data.getOrDefault(entity, new LinkedHashMap<>());
        int count = 0;
        for (Object id : ids) {
            if (table.remove(DynamicObject.idOf(id)) != null) {
                count++;
            }
        }
        return count;
    }

    /** A copy of every record, to put back with restore (a transaction's rollback). */
    public static synchronized Object snapshot() {
        Map<String, LinkedHashMap<Long, DynamicObject>> copy = new HashMap<>();
        data.forEach((entity, table) -> {
            LinkedHashMap<Long, DynamicObject> rows = new LinkedHashMap<>();
            table.forEach((id, record) -> rows.put(id, record.copy()));
            copy.put(entity, rows);
        });
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        data = (Map<String, LinkedHashMap<Long, DynamicObject>>) snapshot;
    }

    private static void assignIds(DynamicObject object) {
        if (object.getLong("id") == 0L) {
            object.set("id", nextId());
        }
        for (Object value : object.rawValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(EntityStore::assignIds);
            }
        }
    }

    private static DynamicObject toStored(DynamicObject object, DynamicObject target) {
        for (Map.Entry<String, Object> entry : object.rawValues().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObject
                    && object.getDynamicObjectType().getProperty(entry.getKey()) instanceof BasedataProp) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof String && !((String) value).trim().isEmpty()
                    && object.getDynamicObjectType().getProperty(entry.getKey()) instanceof BasedataProp) {
                // A reference given as text is stored as its id; text that is no id fails, as in a database.
                value = DynamicObject.idOf(value);
            } else if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection stored = new DynamicObjectCollection(rows.getDynamicObjectType(), target);
                for (DynamicObject row : rows) {
                    stored.add(toStored(row, new DynamicObject(row.getDynamicObjectType())));
                }
                value = stored;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).copy();
            }
            target.rawValues().put(entry.getKey(), value);
        }
        return target.copy();
    }

    private static Comparator<DynamicObject> comparator(String orderBy) {
        Comparator<DynamicObject> result = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String path = words[0];
            Comparator<DynamicObject> one = (a, b) -> {
                Object x = QFilter.pathValues(a, path).get(0);
                Object y = QFilter.pathValues(b, path).get(0);
                if (x == null || y == null) {
                    return x == null ? (y == null ? 0 : -1) : 1;
                }
                return QFilter.compare(x, y);
            };
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            result = result == null ? one : result.thenComparing(one);
        }
        return result;
    }
}
