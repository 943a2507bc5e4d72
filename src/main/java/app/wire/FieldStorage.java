/*
 * Holds one field's data as raw TaggedValue entries, a parsed value with its extension descriptor,
 * or both. Serialization walks the entries, writing each as its tag followed by its bytes.
 * getSerializedSize counts the same two parts, so toByteArray can use an exact-size buffer. equals
 * compares entry lists when possible and otherwise serialized bytes, and hashCode hashes those
 * bytes. clone copies the entry list and deep-copies the value's arrays and messages.
 */
package app.wire;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class FieldStorage implements Cloneable {
    /**
     * Raw entries in insertion order; list equality in equals depends on this order.
     */
    private List<TaggedValue> entries;
    private Object value;
    private ExtensionDescriptor<?, ?> extension;

    FieldStorage() {
        entries = new ArrayList<>();
    }

    private byte[] toByteArray() {
        // The buffer is sized by getSerializedSize, so writeTo must emit exactly that many bytes
        // into it.
        byte[] bytes = new byte[getSerializedSize()];
        writeTo(CodedOutput.newInstance(bytes));
        return bytes;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof FieldStorage)) {
            return false;
        }
        FieldStorage fieldStorage = (FieldStorage) obj;
        // Taken when either side lacks a parsed value. Entry lists are compared if both exist,
        // otherwise the serialized bytes are.
        if (this.value == null || fieldStorage.value == null) {
            List<TaggedValue> list = this.entries;
            if (!(list == null || fieldStorage.entries == null)) {
                // Lists are compared in order, element by element, using TaggedValue.equals, which
                // checks the tag and the array contents.
                return list.equals(fieldStorage.entries);
            }
            try {
                // Never taken; lets the IOException handler compile.
                if (false) {
                    throw (IOException) null;
                }
                return Arrays.equals(toByteArray(), fieldStorage.toByteArray());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        if (this.extension == fieldStorage.extension) {
            throw null;
        }
        return false;
    }

    final void writeTo(CodedOutput codedOutput) {
        if (this.value != null) {
            throw new NoSuchMethodError();
        } else {
            for (TaggedValue taggedValue : this.entries) {
                // Writes the tag, then the data. getSerializedSize counts computeTagSize plus
                // data.length for each entry, so both methods must change together.
                codedOutput.writeTag(taggedValue.tag);
                codedOutput.writeBytesNoTag(taggedValue.data);
            }
        }
    }

    final int getSerializedSize() {
        if (this.value != null) {
            throw new NoSuchMethodError();
        } else {
            int size = 0;
            for (TaggedValue taggedValue : this.entries) {
                // For example, two entries with one-byte tags and 3-byte and 5-byte data give 1 +
                // 3 + 1 + 5 = 10.
                size = (size + CodedOutput.computeTagSize(taggedValue.tag)) + taggedValue.data.length;
            }
            return size;
        }
    }

    @Override
    public final int hashCode() {
        try {
            // Never taken; lets the IOException handler compile.
            if (false) {
                throw (IOException) null;
            }
            // Hashes the serialized bytes. Equal entry lists serialize to equal bytes, so objects
            // that are equal by list also hash equally.
            return Arrays.hashCode(toByteArray()) + 527;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public final Object clone() {
        return copy();
    }

    /**
     * The new list holds the same TaggedValue objects, so changing an entry's data array is seen
     * by both copies.
     */
    private final FieldStorage copy() {
        int i = 0;
        try {
            FieldStorage fieldStorage = new FieldStorage();
            if (this.entries == null) {
                fieldStorage.entries = null;
            } else {
                fieldStorage.entries.addAll(this.entries);
            }
            if (this.value != null) {
                Object copiedValue;
                if (this.value instanceof Message) {
                    copiedValue = ((Message) this.value).clone();
                } else if (this.value instanceof byte[]) {
                    copiedValue = ((byte[]) this.value).clone();
                } else if (this.value instanceof byte[][]) {
                    // Each row is cloned separately, so the copy shares no row with the original;
                    // a null row would throw NullPointerException.
                    byte[][] bytes = (byte[][]) this.value;
                    byte[][] copies = new byte[bytes.length][];
                    // The copy's value is set before filling and returned early, bypassing the
                    // assignment after the chain.
                    fieldStorage.value = copies;
                    while (i < bytes.length) {
                        copies[i] = bytes[i].clone();
                        i++;
                    }
                    return fieldStorage;
                } else if (this.value instanceof boolean[]) {
                    copiedValue = ((boolean[]) this.value).clone();
                } else if (this.value instanceof int[]) {
                    copiedValue = ((int[]) this.value).clone();
                } else if (this.value instanceof long[]) {
                    copiedValue = ((long[]) this.value).clone();
                } else if (this.value instanceof float[]) {
                    copiedValue = ((float[]) this.value).clone();
                } else if (this.value instanceof double[]) {
                    copiedValue = ((double[]) this.value).clone();
                } else if (this.value instanceof Message[]) {
                    Message[] messages = (Message[]) this.value;
                    Message[] copies = new Message[messages.length];
                    fieldStorage.value = copies;
                    while (i < messages.length) {
                        copies[i] = (Message) messages[i].clone();
                        i++;
                    }
                    return fieldStorage;
                } else {
                    return fieldStorage;
                }
                fieldStorage.value = copiedValue;
            }
            return fieldStorage;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
