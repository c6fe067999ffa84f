/* Stand-in for the host platform (kd.bos): a plain field (text, number, date, boolean). Not the platform's code. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {

    public FieldProp(String name, String kind, boolean mustInput, String displayName) {
        super(name, kind, mustInput, displayName);
    }
}
