package fields;

/**
 * A named preference field, present from the given version on.
 */
public class PrefField {
    public final String name;
    public final int version;

    public PrefField(String name, int version) {
        this.name = name;
        this.version = version;
    }
}
