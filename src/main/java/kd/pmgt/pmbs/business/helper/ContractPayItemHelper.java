package kd.pmgt.pmbs.business.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Lookups for contract pay items and their node settings.
 */
public class ContractPayItemHelper {

    /**
     * Completion status of the items' node settings, as for collect items.
     */
    public static Map<String, Map<Object, String>> getSrcObjCompleteMap(DynamicObject[] items) {
        return ContractCollectItemHelper.getSrcObjCompleteMap(items);
    }
}
