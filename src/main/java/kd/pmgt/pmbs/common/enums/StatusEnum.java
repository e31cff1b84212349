/*
 * Pairs each stored status letter with a display name loaded through ResManager. The report shows
 * CHECKED's name for an audited contract and UNCHECKED's name for a submitted one, as the export
 * test expects, and only CHECKED items reach the item grids.
 */
package kd.pmgt.pmbs.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Bill status of an item or a contract: A temp-saved, B submitted, C audited.
 */
public enum StatusEnum {
    TEMPSAVE("A", ResManager.loadKDString("暂存", "StatusEnum_0", "pmgt-pmbs-common", new Object[0])),
    UNCHECKED("B", ResManager.loadKDString("已提交", "StatusEnum_1", "pmgt-pmbs-common", new Object[0])),
    CHECKED("C", ResManager.loadKDString("已审核", "StatusEnum_2", "pmgt-pmbs-common", new Object[0]));

    private final String value;
    private final String name;

    StatusEnum(String value, String name) {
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
