/* Stand-in for the host platform (kd.bos): a property read from the stand-in's schema files. Not the platform's code. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String kind;
    private final boolean mustInput;
    private final LocaleString displayName;

    public DynamicProperty(String name, String kind, boolean mustInput, String displayName) {
        this.name = name;
        this.kind = kind;
        this.mustInput = mustInput;
        this.displayName = new LocaleString(displayName == null || displayName.isEmpty() ? name : displayName);
    }

    @Override
    public String getName() {
        return name;
    }

    /** The schema kind: text, mltext, long, int, decimal, date, boolean, ref, mulref or entry. */
    public String getKind() {
        return kind;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    /** The value a new object holds for this property. */
    public Object getDefaultValue() {
        if ("boolean".equals(kind)) {
            return Boolean.FALSE;
        }
        if ("int".equals(kind)) {
            return Integer.valueOf(0);
        }
        return "id".equals(name) ? Long.valueOf(0L) : null;
    }

    @Override
    public String toString() {
        return name + ":" + kind;
    }
}
