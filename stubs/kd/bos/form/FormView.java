// Stand-in for the host platform: the view of an open form. It holds the form's model and controls,
// and prints and keeps what it is asked to show: forms opened, tips, success notices, downloads.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.host.FormLayout;
import kd.bos.report.ReportList;

public class FormView {
    private final String formId;
    private final FormDataModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> tips = new ArrayList<>();
    private final List<String> successNotices = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();

    public FormView(String formId, FormLayout layout) {
        this.formId = formId;
        this.model = new FormDataModel(layout);
        controls.put(layout.getReportListKey(), new ReportList(layout.getReportListKey(), layout.newColumns()));
        layout.getEntries().forEach((entryKey, fields) -> {
            List<Control> items = fields.stream().map(FormView::fieldControl).collect(Collectors.toList());
            items.forEach(item -> controls.put(item.getKey(), item));
            controls.put(entryKey, new EntryGrid(entryKey, items));
        });
    }

    private static Control fieldControl(FieldProp field) {
        return "basedata".equals(field.getKind()) ? new BasedataEdit(field.getName()) : new FieldEdit(field.getName());
    }

    public FormDataModel getModel() {
        return model;
    }

    public Control getControl(String key) {
        return controls.get(key);
    }

    /**
     * Unlike the platform, which opens the form in the user's client, this stub only records the
     * parameter and prints it.
     */
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        System.out.println("[" + formId + "] opens " + parameter);
    }

    /**
     * This stub prints tips and keeps them for the getters rather than showing them to a user, as
     * the platform does.
     */
    public void showTipNotification(String message) {
        tips.add(message);
        System.out.println("[" + formId + "] tip: " + message);
    }

    public void showSuccessNotification(String message) {
        successNotices.add(message);
        System.out.println("[" + formId + "] success: " + message);
    }

    /**
     * No file reaches a browser here: the URL is only printed and recorded.
     */
    public void download(String url) {
        downloads.add(url);
        System.out.println("[" + formId + "] download: " + url);
    }

    /** The grid shows its rows as the model holds them. */
    public void updateView(String key) {
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<String> getTips() {
        return tips;
    }

    public List<String> getSuccessNotices() {
        return successNotices;
    }

    public List<String> getDownloads() {
        return downloads;
    }
}
