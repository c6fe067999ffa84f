/*
 * Reads superiorrule.properties from the classpath once, at class initialisation. It turns a tag's
 * comma-separated handler:level entries into ordered rule maps, and a missing file simply yields
 * no rules.
 */
package kd.hrmp.hrpi.business.domian.service.superior;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.exception.KDBizException;

/**
 * 上级领导查询规则配置，读取 superiorrule.properties：每个标签一行，按顺序列出 handler:searchlevel
 */
public class SuperiorRuleConfig {

    /**
     * A KDBizException thrown while loading surfaces as ExceptionInInitializerError on first use
     * of the class.
     */
    private static final Properties RULES = load();

    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream in = SuperiorRuleConfig.class.getResourceAsStream("/superiorrule.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new KDBizException("superiorrule.properties: " + e.getMessage());
        }
        return properties;
    }

    /**
     * The tag's rules in order, each {"handler": class name, "searchlevel": Integer}; empty when
     * the tag has none.
     */
    public static List<Map<String, Object>> getSuperiorRule(String tag) {
        List<Map<String, Object>> rules = new ArrayList<>(4);
        // A null tag is looked up under the key "null".
        String value = RULES.getProperty(String.valueOf(tag), "").trim();
        for (String item : value.isEmpty() ? new String[0] : value.split(",")) {
            // Example: "a.B:2, c.D" gives {handler a.B, searchlevel 2} then {handler c.D,
            // searchlevel null}. A non-numeric level throws NumberFormatException.
            String[] parts = item.trim().split(":");
            Map<String, Object> rule = new HashMap<>(2);
            rule.put("handler", parts[0].trim());
            rule.put("searchlevel", parts.length > 1 ? Integer.valueOf(parts[1].trim()) : null);
            rules.add(rule);
        }
        return rules;
    }
}
