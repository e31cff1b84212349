package kd.pmgt.pmbs.business.helper.project;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Project permission parameters.
 */
public class ProjectPermFilterHelper {

    /**
     * Whether the system parameter that limits projects to their team members is on.
     */
    public static boolean getTeamPermSysParam() {
        DynamicObject sysParam = QueryServiceHelper.queryOne("pmbs_sysparam", "teamperm", new QFilter[0]);
        return sysParam != null && sysParam.getBoolean("teamperm");
    }
}
