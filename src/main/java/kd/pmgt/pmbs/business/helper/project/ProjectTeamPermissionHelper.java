package kd.pmgt.pmbs.business.helper.project;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Project team permission.
 */
public class ProjectTeamPermissionHelper {

    /**
     * Whether the user may run the form's operation on the project: a map holding noHasPerm with the
     * message when the user is not a member of the project's team, else an empty map.
     */
    public static Map<String, String> judgeIsHasProOpPerm(long projectId, String formId, String opKey, long userId) {
        Map<String, String> permMap = new HashMap<>(1);
        QFilter teamFilter = new QFilter("project", "=", projectId);
        teamFilter.and(new QFilter("user", "=", userId));
        if (QueryServiceHelper.queryOne("pmbs_projectteam", "id", new QFilter[]{teamFilter}) == null) {
            permMap.put("noHasPerm", ResManager.loadKDString("您不是该项目的团队成员，无权查看。", "ProjectTeamPermissionHelper_0", "pmgt-pmbs-business", new Object[0]));
        }
        return permMap;
    }
}
