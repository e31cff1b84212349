// Stand-in for the host platform: queries the records the stand-in holds.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObject queryOne(String entityName, String selector, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, selector, filters);
    }
}
