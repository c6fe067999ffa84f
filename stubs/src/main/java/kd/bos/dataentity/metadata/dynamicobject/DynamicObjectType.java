/* Stand-in for the host platform (kd.bos): an entity type built from the stand-in's schema files. Not the platform's code. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.FieldProp;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private LocaleString displayName;

    public DynamicObjectType(String name) {
        this.name = name;
        this.displayName = new LocaleString(name);
        addProperty(new FieldProp("id", "long", false, "ID"));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getExtendName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = new LocaleString(displayName);
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection collection = new DataEntityPropertyCollection();
        collection.addAll(properties.values());
        return collection;
    }

    /** The property of that name, or null. */
    public DynamicProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public void addProperty(IDataEntityProperty property) {
        properties.put(property.getName(), (DynamicProperty) property);
    }

    @Override
    public Object createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
