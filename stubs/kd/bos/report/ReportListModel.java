// Stand-in for the host platform: the rows a report list shows, numbered from 1 to the row count.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ReportListModel {
    private List<DynamicObject> rows = new ArrayList<>();

    public void setRows(List<DynamicObject> rows) {
        this.rows = rows;
    }

    public int getRowCount() {
        return rows.size();
    }

    public DynamicObject getRowData(int row) {
        return rows.get(row - 1);
    }

    public Object getValue(int row, String fieldName) {
        return getRowData(row).get(fieldName);
    }
}
