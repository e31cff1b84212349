// Stand-in for the host platform: the base of a report form's plug-in. The host joins it to its
// view, then calls the event methods, which do nothing here.
package kd.bos.report.plugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;

public abstract class AbstractReportFormPlugin {
    private FormView view;

    public void setView(FormView view) {
        this.view = view;
    }

    public FormView getView() {
        return view;
    }

    public FormDataModel getModel() {
        return view.getModel();
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) view.getControl(key);
    }

    public void registerListener(EventObject e) {
    }

    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }
}
