package kd.pmgt.pmbs.business.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.NodeSettingSourceEnum;

/**
 * Lookups for contract collect items and their node settings.
 */
public class ContractCollectItemHelper {

    /**
     * Completion status of the items' node settings: node setting source, then node id, to the
     * node's completionstatus. The nodes of each source are loaded once.
     */
    public static Map<String, Map<Object, String>> getSrcObjCompleteMap(DynamicObject[] items) {
        Map<String, Set<Object>> srcNodeIds = new HashMap<>();
        for (DynamicObject item : items) {
            DynamicObject nodeSetting = item.getDynamicObject("nodesetting");
            String nodeSettingSource = item.getString("nodesettingsource");
            if (nodeSetting != null && nodeSettingSource != null) {
                srcNodeIds.computeIfAbsent(nodeSettingSource, source -> new HashSet<>()).add(nodeSetting.getPkValue());
            }
        }
        Map<String, Map<Object, String>> srcObjCompleteMap = new HashMap<>(srcNodeIds.size());
        for (Map.Entry<String, Set<Object>> srcNodes : srcNodeIds.entrySet()) {
            Map<Object, String> nodeObjCompMap = new HashMap<>();
            for (DynamicObject node : BusinessDataServiceHelper.load(srcNodes.getKey(), "completionstatus",
                    new QFilter[]{new QFilter("id", "in", srcNodes.getValue())})) {
                nodeObjCompMap.put(node.getPkValue(), node.getString("completionstatus"));
            }
            srcObjCompleteMap.put(srcNodes.getKey(), nodeObjCompMap);
        }
        return srcObjCompleteMap;
    }

    /**
     * The latest version of a task: the task itself when it is the latest, else the latest task
     * with the same sourcetask, or null when there is none.
     */
    public static DynamicObject getLatestTask(DynamicObject task) {
        if (task == null || task.getBoolean("islatest")) {
            return task;
        }
        return BusinessDataServiceHelper.loadSingle(NodeSettingSourceEnum.PMBS_TASK.getValue(), "islatest,sourcetask",
                new QFilter[]{new QFilter("sourcetask", "in", task.get("sourcetask.id")),
                        new QFilter("islatest", "=", DefaultEnum.YES.getValue())});
    }
}
