// Stand-in for the host platform: listens before a referenced record's detail view opens.
package kd.bos.form.field.events;

public interface BeforeF7ViewDetailListener {
    void beforeF7ViewDetail(BeforeF7ViewDetailEvent event);
}
