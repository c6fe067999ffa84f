/* Stand-in for the host platform (kd.bos): a list of entity objects (an entry's rows or a query's result). Not the platform's code. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType itemType;
    private final transient Object parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    /** The item type the collection was made with; null when made without one. */
    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    public Object getParent() {
        return parent;
    }

    /** Appends a new empty row of the item type and returns it. */
    public Object addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }
}
