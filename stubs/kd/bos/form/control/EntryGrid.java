// Stand-in for the host platform: an entry grid and the field controls it shows, in layout order.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final List<Control> items;
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public EntryGrid(String key, List<Control> items) {
        super(key);
        this.items = items;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** A new list of the grid's field controls each call. */
    public List<Control> getItems() {
        return new ArrayList<>(items);
    }

    /** The host: the user clicks the link of a field in an entry row. */
    public void clickHyperLink(String fieldName, int rowIndex) {
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, rowIndex);
        hyperLinkListeners.forEach(listener -> listener.hyperLinkClick(event));
    }
}
