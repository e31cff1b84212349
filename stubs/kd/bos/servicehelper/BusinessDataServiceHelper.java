// Stand-in for the host platform: loads the records of an entity that meet all the filters, from
// the records the stand-in holds (kd.bos.host.DataStore). Each record comes whole, whatever the
// selector names.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entityName, String selector, QFilter[] filters) {
        return DataStore.find(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entityName, String selector, QFilter[] filters) {
        return DataStore.find(entityName, filters).stream().findFirst().orElse(null);
    }
}
