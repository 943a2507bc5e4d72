/*
 * Pairs a setting name with an Object default; the private constructor leaves booleanFlag as the
 * only way to build one.
 */
package config;

/**
 * A named setting with its default value.
 */
public final class Flag {
    private final String name;
    private final Object defaultValue;

    private Flag(String name, Object defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public static Flag booleanFlag(String name, boolean defaultValue) {
        return new Flag(name, defaultValue);
    }
}
