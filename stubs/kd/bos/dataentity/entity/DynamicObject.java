// Stand-in for the host platform: a record of an entity, its values held by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    /** A dotted path such as project.name is read through the referenced records. */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            return values.get(name);
        }
        Object ref = values.get(name.substring(0, dot));
        return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
    }

    public Object getPkValue() {
        // This stub always reads the key from the id property, while the platform reads whichever
        // property the record's type marks as its primary key.
        return get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    /** A decimal property that holds nothing reads as zero. */
    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : Long.parseLong(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return Boolean.TRUE.equals(value) || "1".equals(value) || "true".equals(value);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        return value == null || value instanceof ILocaleString ? (ILocaleString) value : new LocaleString(value.toString());
    }
}
