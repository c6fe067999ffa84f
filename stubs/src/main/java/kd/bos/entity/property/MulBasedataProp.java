/* Stand-in for the host platform (kd.bos): a multi-reference; its rows hold fbasedataid. Not the platform's code. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {

    private final String baseEntityId;
    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, String baseEntityId, boolean mustInput, String displayName) {
        super(name, "mulref", mustInput, displayName);
        this.baseEntityId = baseEntityId;
        this.itemType = new DynamicObjectType(name);
        this.itemType.addProperty(new BasedataProp("fbasedataid", baseEntityId, false, null));
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }
}
