/* Stand-in for the host platform (kd.bos): a multi-language text, one text per locale, in memory. Not the platform's code. */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    /** The locale every stand-in session runs in. */
    public static final String CURRENT_LOCALE = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(Map<String, String> texts) {
        super(texts);
    }

    @Override
    public String getLocaleValue() {
        String value = get(CURRENT_LOCALE);
        if (value == null && !isEmpty()) {
            value = values().iterator().next();
        }
        return value;
    }

    @Override
    public void setLocaleValue(String value) {
        put(CURRENT_LOCALE, value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
