/* Stand-in for the host platform (kd.hr.hbp): a copy of a map for logging, with personal values masked. Not the platform's code. */
package kd.hr.hbp.common.util;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class LogPrivacyUtil {

    private static final String[] PRIVATE_KEYS = {"phone", "mail", "card", "number", "name"};

    private LogPrivacyUtil() {
    }

    public static Map<String, Object> filterPrivacyProp(Map<String, Object> map) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (map == null) {
            return result;
        }
        map.forEach((key, value) -> {
            String lower = String.valueOf(key).toLowerCase(Locale.ROOT);
            boolean secret = value instanceof CharSequence;
            boolean named = false;
            for (String privateKey : PRIVATE_KEYS) {
                named |= lower.contains(privateKey);
            }
            result.put(key, secret && named ? "***" : value);
        });
        return result;
    }
}
