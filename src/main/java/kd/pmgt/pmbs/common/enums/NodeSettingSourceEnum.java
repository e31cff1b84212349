package kd.pmgt.pmbs.common.enums;

/**
 * Source of an item's node setting, stored in nodesettingsource as the node entity's number.
 */
public enum NodeSettingSourceEnum {
    PMBS_TASK("pmbs_task");

    private final String value;

    NodeSettingSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
