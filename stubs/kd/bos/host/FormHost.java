// Stand-in for the host platform: plays the host's part for a report form. It opens the form from
// its layout, creates the plug-in the layout names, joins it to the view, model and controls and
// registers its listeners; then it passes the report rows through the plug-in and raises the user's
// clicks, view-detail requests, operations and filter searches.
package kd.bos.host;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class FormHost {
    private final FormLayout layout;
    private final FormView view;
    private final AbstractReportFormPlugin plugin;

    private FormHost(String formId) throws ReflectiveOperationException {
        layout = FormLayout.get(formId);
        view = new FormView(formId, layout);
        plugin = (AbstractReportFormPlugin) Class.forName(layout.getPluginClass()).getDeclaredConstructor().newInstance();
        plugin.setView(view);
        plugin.registerListener(new EventObject(view));
    }

    public static FormHost open(String formId) {
        try {
            return new FormHost(formId);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create the plug-in of " + formId, e);
        }
    }

    public FormView getView() {
        return view;
    }

    private ReportList reportList() {
        return (ReportList) view.getControl(layout.getReportListKey());
    }

    /** Passes the rows of a report query through the plug-in into the report list. */
    public void query(DynamicObjectCollection rows) {
        ReportQueryParam queryParam = new ReportQueryParam();
        plugin.processRowData(layout.getReportListKey(), rows, queryParam);
        reportList().getReportModel().setRows(rows);
        plugin.afterQuery(queryParam);
    }

    public void clickRow(int row) {
        reportList().clickRow(row);
    }

    public void clickLink(String fieldName, int row) {
        reportList().clickHyperLink(fieldName, row);
    }

    public void clickEntryLink(String entryKey, String fieldName, int row) {
        ((EntryGrid) view.getControl(entryKey)).clickHyperLink(fieldName, row);
    }

    /** Returns whether the platform's own detail view was cancelled. */
    public boolean viewDetail(String fieldKey, int rowKey, Object pkId) {
        return ((BasedataEdit) view.getControl(fieldKey)).viewDetail(rowKey, pkId);
    }

    public void operate(String operateKey) {
        plugin.beforeDoOperation(new BeforeDoOperationEventArgs(new FormOperate(operateKey)));
    }

    public void search() {
        plugin.filterContainerSearchClick(new FilterContainerSearchClickArgs());
    }
}
