// Stand-in for the host platform: the records of every entity, held in memory in the order saved.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class DataStore {
    private static final Map<String, List<DynamicObject>> RECORDS = new HashMap<>();

    /** A record of the entity with the given names and values, not saved. */
    public static DynamicObject create(String entityName, Object... namesAndValues) {
        DynamicObject record = new DynamicObject(new DynamicObjectType(entityName));
        for (int i = 0; i < namesAndValues.length; i += 2) {
            record.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return record;
    }

    /** Creates a record as {@link #create} does and saves it. */
    public static DynamicObject save(String entityName, Object... namesAndValues) {
        DynamicObject record = create(entityName, namesAndValues);
        RECORDS.computeIfAbsent(entityName, k -> new ArrayList<>()).add(record);
        return record;
    }

    public static List<DynamicObject> find(String entityName, QFilter[] filters) {
        return RECORDS.getOrDefault(entityName, new ArrayList<>()).stream()
                .filter(record -> Arrays.stream(filters).allMatch(filter -> filter.test(record)))
                .collect(Collectors.toList());
    }

    public static void clear() {
        RECORDS.clear();
    }
}
