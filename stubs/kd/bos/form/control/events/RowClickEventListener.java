// Stand-in for the host platform: listens for row clicks.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    void entryRowClick(RowClickEvent evt);
}
