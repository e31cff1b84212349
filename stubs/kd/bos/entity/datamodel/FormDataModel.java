// Stand-in for the host platform: the data of a form's entry grids, one collection of rows per grid.
package kd.bos.entity.datamodel;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.FormLayout;

public class FormDataModel {
    private final FormLayout layout;
    private final Map<String, DynamicObjectCollection> entries = new LinkedHashMap<>();

    public FormDataModel(FormLayout layout) {
        this.layout = layout;
        layout.getEntries().keySet().forEach(key -> entries.put(key, new DynamicObjectCollection(new DynamicObjectType(key))));
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return entries.get(entryKey);
    }

    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return entries.get(entryKey).get(row);
    }

    public void deleteEntryData(String entryKey) {
        entries.get(entryKey).clear();
    }

    /** The grid shows its collection as it is, so there is no cache to bring up to date. */
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    /** The value of a field in a row of the entry grid that holds the field. */
    public Object getValue(String fieldName, int row) {
        return getEntryRowEntity(layout.entryOf(fieldName), row).get(fieldName);
    }
}
