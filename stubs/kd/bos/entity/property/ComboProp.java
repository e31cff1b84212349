// Stand-in for the host platform: a combo field, whose stored values each have a display name.
package kd.bos.entity.property;

import java.util.Map;

public class ComboProp extends FieldProp {
    private final Map<String, String> itemNames;

    public ComboProp(String name, Map<String, String> itemNames) {
        super(name, "combo");
        this.itemNames = itemNames;
    }

    /** The display name of the item that stores this value. */
    public String getItemByName(String value) {
        return itemNames.get(value);
    }
}
