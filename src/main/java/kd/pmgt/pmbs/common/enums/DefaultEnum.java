/*
 * Holds the single stored yes flag, "1", that filters compare flag fields with.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * Stored yes flag.
 */
public enum DefaultEnum {
    YES("1");

    private final String value;

    DefaultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
