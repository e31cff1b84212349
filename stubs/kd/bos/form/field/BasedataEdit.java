// Stand-in for the host platform: the control of a field that references a record.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7ViewDetailListener> viewDetailListeners = new ArrayList<>();

    public BasedataEdit(String key) {
        super(key);
    }

    public void addBeforeF7ViewDetailListener(BeforeF7ViewDetailListener listener) {
        viewDetailListeners.add(listener);
    }

    /**
     * The host: the user asks to view the referenced record of an entry row. Returns whether a
     * listener cancelled the platform's own detail view.
     */
    public boolean viewDetail(int rowKey, Object pkId) {
        BeforeF7ViewDetailEvent event = new BeforeF7ViewDetailEvent(this, rowKey, pkId);
        viewDetailListeners.forEach(listener -> listener.beforeF7ViewDetail(event));
        return event.isCancel();
    }
}
