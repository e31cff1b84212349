// Stand-in for the host platform: raised before a referenced record's detail view opens.
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeF7ViewDetailEvent extends EventObject {
    private final int rowKey;
    private final Object pkId;
    private boolean cancel;

    public BeforeF7ViewDetailEvent(Object source, int rowKey, Object pkId) {
        super(source);
        this.rowKey = rowKey;
        this.pkId = pkId;
    }

    public int getRowKey() {
        return rowKey;
    }

    public Object getPkId() {
        return pkId;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
