package fields;

/**
 * A named key field, present from the given version on.
 */
public class KeyField {
    public final String name;
    public final int version;

    public KeyField(String name, int version) {
        this.name = name;
        this.version = version;
    }
}
