// Stand-in for the host platform: the report list control, its columns and its rows.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class ReportList extends Control {
    private final List<AbstractReportColumn> columns;
    private final ReportListModel reportModel = new ReportListModel();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public ReportList(String key, List<AbstractReportColumn> columns) {
        super(key);
        this.columns = columns;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** The list's own columns: a change to it changes the list. */
    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public ReportListModel getReportModel() {
        return reportModel;
    }

    /** The host: the user clicks a row, numbered from 1 as the model numbers them. */
    public void clickRow(int row) {
        RowClickEvent event = new RowClickEvent(this, row);
        rowClickListeners.forEach(listener -> listener.entryRowClick(event));
    }

    /** The host: the user clicks the link of a column in a row numbered from 1. */
    public void clickHyperLink(String fieldName, int row) {
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, row);
        hyperLinkListeners.forEach(listener -> listener.hyperLinkClick(event));
    }
}
