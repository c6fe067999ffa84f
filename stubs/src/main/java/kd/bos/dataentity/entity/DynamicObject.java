/*
 * Stand-in for the host platform (kd.bos): an entity object, its values kept by property name. Dotted paths
 * walk references, a reference holds a DynamicObject or a raw id (resolved from the stand-in store when read),
 * and "x_id" reads or writes the id of reference x. Not the platform's code.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.stub.EntityStore;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return get("id");
    }

    public DataStorage getDataStorage() {
        return new DataStorage();
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return resolve(name, values.get(name));
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            Object raw = values.get(head);
            if ("id".equals(rest) && raw instanceof Number && type.getProperty(head) instanceof BasedataProp) {
                return raw;
            }
            Object value = get(head);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                return rows.isEmpty() ? null : rows.get(0).get(rest);
            }
            return value instanceof DynamicObject ? ((DynamicObject) value).get(rest) : null;
        }
        if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            return idOf(values.get(name.substring(0, name.length() - 3)));
        }
        DynamicProperty property = type.getProperty(name);
        if (property instanceof EntryProp || property instanceof MulBasedataProp) {
            DynamicObjectCollection rows = new DynamicObjectCollection(itemType(property), this);
            values.put(name, rows);
            return rows;
        }
        return property == null ? null : property.getDefaultValue();
    }

    public void set(String name, Object value) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            ((DynamicObject) get(name.substring(0, dot))).set(name.substring(dot + 1), value);
            return;
        }
        if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            Long id = idOf(value);
            values.put(name.substring(0, name.length() - 3), id == null || id == 0L ? null : id);
            return;
        }
        values.put(name, normalize(type.getProperty(name), name, value));
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        return toLong(value);
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value.toString();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() == 1;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name), this);
            values.put(name, rows);
            return rows;
        }
        return (DynamicObjectCollection) value;
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null || value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return new LocaleString(value.toString());
    }

    /** Stand-in only: the stored values by name, as they are (references unresolved). */
    public Map<String, Object> rawValues() {
        return values;
    }

    /** Stand-in only: a deep copy; nested objects and collections are copied too. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            copy.values.put(entry.getKey(), copyValue(entry.getValue(), copy));
        }
        return copy;
    }

    private static Object copyValue(Object value, DynamicObject parent) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), parent);
            for (DynamicObject row : rows) {
                copy.add(row.copy());
            }
            return copy;
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).copy();
        }
        if (value instanceof LocaleString) {
            return new LocaleString((LocaleString) value);
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    private Object resolve(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property instanceof BasedataProp && value instanceof Number) {
            long id = ((Number) value).longValue();
            if (id == 0L) {
                return null;
            }
            String target = ((BasedataProp) property).getBaseEntityId();
            DynamicObject loaded = EntityStore.get(target, id);
            if (loaded == null) {
                loaded = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType(target), id);
            }
            values.put(name, loaded);
            return loaded;
        }
        return value;
    }

    private Object normalize(DynamicProperty property, String name, Object value) {
        if (value == null) {
            return null;
        }
        String kind = property == null ? ("id".equals(name) ? "long" : "") : property.getKind();
        switch (kind) {
            case "mltext":
                if (value instanceof LocaleString) {
                    return value;
                }
                if (value instanceof Map) {
                    LocaleString text = new LocaleString();
                    ((Map<?, ?>) value).forEach((k, v) -> text.put(String.valueOf(k), v == null ? null : v.toString()));
                    return text;
                }
                return new LocaleString(value.toString());
            case "ref":
            case "long":
                return value instanceof Number && !(value instanceof Long) ? Long.valueOf(((Number) value).longValue()) : value;
            case "int":
                return value instanceof Number && !(value instanceof Integer) ? Integer.valueOf(((Number) value).intValue()) : value;
            case "decimal":
                return value instanceof Number && !(value instanceof BigDecimal) ? new BigDecimal(value.toString()) : value;
            default:
                return value;
        }
    }

    private static DynamicObjectType itemType(DynamicProperty property) {
        return property instanceof EntryProp ? ((EntryProp) property).getItemType() : ((MulBasedataProp) property).getItemType();
    }

    /** The id a reference value stands for: a raw id, or the pk of an object. */
    public static Long idOf(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    private static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(type.getName()).append('{');
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            text.append(entry.getKey()).append('=').append(value).append(", ");
        }
        return text.append('}').toString();
    }

    /** The raw storage of this object's values. */
    public class DataStorage {

        public Object getLocalValue(IDataEntityProperty property) {
            return values.get(property.getName());
        }
    }
}
