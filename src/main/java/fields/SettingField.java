package fields;

/**
 * A named setting field, present from the given version on.
 */
public class SettingField {
    public final String name;
    public final int version;

    public SettingField(String name, int version) {
        this.name = name;
        this.version = version;
    }
}
