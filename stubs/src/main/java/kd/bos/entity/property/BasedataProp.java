/* Stand-in for the host platform (kd.bos): a reference to a record of another entity. Not the platform's code. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId, boolean mustInput, String displayName) {
        super(name, "ref", mustInput, displayName);
        this.baseEntityId = baseEntityId;
    }

    /** The number of the referenced entity. */
    public String getBaseEntityId() {
        return baseEntityId;
    }
}
