/* Stand-in for the host platform (kd.bos): an entry (a collection of rows with their own fields). Not the platform's code. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    private final DynamicObjectType itemType;

    public EntryProp(String name, boolean mustInput, String displayName) {
        super(name, "entry", mustInput, displayName);
        this.itemType = new DynamicObjectType(name);
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }
}
