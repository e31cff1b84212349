// Stand-in for the host platform: raised before an operation runs; its source is the operation.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeDoOperationEventArgs extends EventObject {
    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }
}
