package kd.pmgt.pmbs.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Control strategy of a collect or pay item against its node.
 */
public enum CtrlStrategyEnum {
    STRICT("strict", ResManager.loadKDString("严格控制", "CtrlStrategyEnum_0", "pmgt-pmbs-common", new Object[0])),
    WARNING("warning", ResManager.loadKDString("预警提示", "CtrlStrategyEnum_1", "pmgt-pmbs-common", new Object[0])),
    NONE("none", ResManager.loadKDString("不控制", "CtrlStrategyEnum_2", "pmgt-pmbs-common", new Object[0]));

    private final String value;
    private final String name;

    CtrlStrategyEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The strategy stored as this value, or null for an unknown or empty value.
     */
    public static CtrlStrategyEnum getEnumByValue(String value) {
        for (CtrlStrategyEnum strategy : values()) {
            if (strategy.value.equals(value)) {
                return strategy;
            }
        }
        return null;
    }
}
