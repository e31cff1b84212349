// Stand-in for the host platform: a form's entity, with the fields of its entry grids.
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType {
    private final Map<String, IDataEntityProperty> properties;

    public MainEntityType(Map<String, IDataEntityProperty> properties) {
        this.properties = properties;
    }

    public IDataEntityProperty findProperty(String name) {
        return properties.get(name);
    }
}
