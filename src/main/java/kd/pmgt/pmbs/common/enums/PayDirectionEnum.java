/*
 * Pairs each stored pay direction, "in" or "out", with a display name loaded through ResManager by
 * resource key. The related-contract grid shows that name instead of the stored value.
 */
package kd.pmgt.pmbs.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Pay direction of a contract, as stored in its paydirection field.
 */
public enum PayDirectionEnum {
    IN("in", ResManager.loadKDString("收入合同", "PayDirectionEnum_0", "pmgt-pmbs-common", new Object[0])),
    OUT("out", ResManager.loadKDString("支出合同", "PayDirectionEnum_1", "pmgt-pmbs-common", new Object[0]));

    private final String value;
    private final String name;

    PayDirectionEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
