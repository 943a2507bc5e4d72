package fields;

import java.util.Collection;

/**
 * A named field holding values of type T, with the field names it is read from and those it
 * needs, present from the given version on.
 */
public class TypedField<T> {
    public final String name;
    public final Collection<String> fieldNames;
    public final Collection<String> requiredFieldNames;
    public final int version;

    public TypedField(String name, Collection<String> fieldNames, Collection<String> requiredFieldNames, int version) {
        this.name = name;
        this.fieldNames = fieldNames;
        this.requiredFieldNames = requiredFieldNames;
        this.version = version;
    }
}
