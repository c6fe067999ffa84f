/* Stand-in for the host platform (kd.bos): code rules; each entity gets numbers <ENTITY>-<sequence>, unique per entity. Not the platform's code. */
package kd.bos.servicehelper.coderule;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> SEQUENCES = new ConcurrentHashMap<>();

    private CodeRuleServiceHelper() {
    }

    public static String getNumber(String entityNumber, DynamicObject data, String orgId) {
        long next = SEQUENCES.computeIfAbsent(entityNumber, k -> new AtomicLong()).incrementAndGet();
        return String.format(Locale.ROOT, "%s-%06d", entityNumber.toUpperCase(Locale.ROOT), next);
    }
}
