// Stand-in for the host platform: a query condition, "=" or "in", joined with others by and/or.
// The stand-in evaluates it on records held in memory.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> joined = new ArrayList<>();
    private final List<Boolean> joinedByAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        joined.add(filter);
        joinedByAnd.add(true);
        return this;
    }

    public QFilter or(QFilter filter) {
        joined.add(filter);
        joinedByAnd.add(false);
        return this;
    }

    /** Whether the record meets this condition and those joined to it, taken left to right. */
    public boolean test(DynamicObject record) {
        boolean result = matches(record);
        for (int i = 0; i < joined.size(); i++) {
            result = joinedByAnd.get(i) ? result && joined.get(i).test(record) : result || joined.get(i).test(record);
        }
        return result;
    }

    private boolean matches(DynamicObject record) {
        Object actual = comparable(record.get(property));
        if ("=".equals(cp)) {
            return actual != null && actual.equals(comparable(value));
        }
        if ("in".equals(cp)) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
            return values.stream().anyMatch(v -> actual != null && actual.equals(comparable(v)));
        }
        throw new UnsupportedOperationException("operator " + cp);
    }

    /**
     * A referenced record compares by its id, an enum by its name, a flag as "1" or "0" and a
     * number by its value, so that an id matches whether it is given as a number or as text.
     */
    private static Object comparable(Object value) {
        if (value instanceof DynamicObject) {
            return comparable(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        return value == null ? null : value.toString();
    }
}
