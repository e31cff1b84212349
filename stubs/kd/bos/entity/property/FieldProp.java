// Stand-in for the host platform: a field of a form, with its kind as the layout gives it
// (text, decimal, date, basedata, amount or combo).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {
    private final String name;
    private final String kind;

    public FieldProp(String name, String kind) {
        this.name = name;
        this.kind = kind;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }
}
