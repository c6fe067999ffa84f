/*
 * Stand-in for the host platform (kd.bos): a query condition, evaluated in memory against entity objects.
 * and/or change the receiver and return it; they fold left to right. An empty reference reads as id 0, as in
 * the platform's tables. Not the platform's code.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.property.BasedataProp;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Stand-in only: whether every non-null filter of the array holds for the object. */
    public static boolean testAll(QFilter[] filters, DynamicObject object) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(object)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Stand-in only: whether this condition, with its nested ones, holds for the object. */
    public boolean test(DynamicObject object) {
        boolean result = testSelf(object);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(object);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testSelf(DynamicObject object) {
        List<Object> actual = pathValues(object, property);
        switch (cp) {
            case "=":
                return actual.stream().anyMatch(a -> same(a, value));
            case "!=":
            case "<>":
                return actual.stream().noneMatch(a -> same(a, value));
            case "in":
                return actual.stream().anyMatch(a -> values(value).stream().anyMatch(v -> same(a, v)));
            case "not in":
                return actual.stream().noneMatch(a -> values(value).stream().anyMatch(v -> same(a, v)));
            case ">":
                return actual.stream().anyMatch(a -> ordered(a, value, 1, 1));
            case ">=":
                return actual.stream().anyMatch(a -> ordered(a, value, 0, 1));
            case "<":
                return actual.stream().anyMatch(a -> ordered(a, value, -1, -1));
            case "<=":
                return actual.stream().anyMatch(a -> ordered(a, value, -1, 0));
            case "like":
                return actual.stream().anyMatch(a -> like(a, value));
            case "not like":
                return actual.stream().noneMatch(a -> like(a, value));
            case "is null":
                return actual.stream().allMatch(QFilter::isNull);
            case "is not null":
                return actual.stream().anyMatch(a -> !isNull(a));
            default:
                throw new IllegalArgumentException("operator not supported by the stand-in: " + cp);
        }
    }

    /** Stand-in only: the values a path reaches on an object (several through an entry), references as ids. */
    public static List<Object> pathValues(DynamicObject object, String path) {
        if (object.rawValues().containsKey(path) || path.indexOf('.') < 0) {
            return Collections.singletonList(plain(object, path, object.get(path)));
        }
        int dot = path.indexOf('.');
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        Object raw = object.rawValues().get(head);
        if ("id".equals(rest) && (raw instanceof Number
                || raw == null && object.getDynamicObjectType().getProperty(head) instanceof BasedataProp)) {
            return Collections.singletonList(raw == null ? 0L : raw);
        }
        Object value = object.get(head);
        if (value instanceof DynamicObjectCollection) {
            List<Object> all = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                all.addAll(pathValues(row, rest));
            }
            return all;
        }
        if (value instanceof DynamicObject) {
            return pathValues((DynamicObject) value, rest);
        }
        return Collections.singletonList(null);
    }

    private static Object plain(DynamicObject object, String name, Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value == null && object.getDynamicObjectType().getProperty(name) instanceof BasedataProp) {
            return 0L;
        }
        return value;
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private static Object norm(Object value) {
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value;
    }

    private static boolean isNull(Object value) {
        return value == null || "".equals(value) || (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).isEmpty());
    }

    private static Boolean bool(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = String.valueOf(value).trim();
        if ("1".equals(text) || "true".equalsIgnoreCase(text)) {
            return true;
        }
        if ("0".equals(text) || "false".equalsIgnoreCase(text) || value == null || text.isEmpty()) {
            return false;
        }
        return null;
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            try {
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** Equality as the platform's SQL sees it: ids of any width, booleans as 1/0, dates by instant. */
    public static boolean same(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = bool(a);
            return x != null && x.equals(bool(b));
        }
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            return x != null && y != null && x.compareTo(y) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    /** Order of two values; Integer.MIN_VALUE when either is null or they don't compare. */
    public static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return Integer.MIN_VALUE;
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            return x == null || y == null ? Integer.MIN_VALUE : x.compareTo(y);
        }
        int order = a.toString().compareTo(b.toString());
        return Integer.signum(order);
    }

    private static boolean ordered(Object a, Object b, int low, int high) {
        int order = compare(a, b);
        return order != Integer.MIN_VALUE && order >= low && order <= high;
    }

    private static boolean like(Object actual, Object pattern) {
        if (actual == null || pattern == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        // Only % becomes a wildcard here, and an underscore matches only itself. This differs from
        // SQL LIKE, which the platform's filters run as in the database, where _ stands for any
        // one character.
        for (String part : pattern.toString().split("%", -1)) {
            regex.append(Pattern.quote(part)).append(".*");
        }
        regex.setLength(regex.length() - 2);
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(actual.toString()).matches();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(").append(property).append(' ').append(cp).append(' ').append(value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return text.append(')').toString();
    }
}
