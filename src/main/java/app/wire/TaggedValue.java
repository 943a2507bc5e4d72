/*
 * One raw field entry, a tag and its bytes, compared and hashed by tag and array contents rather
 * than array identity.
 */
package app.wire;

import java.util.Arrays;

final class TaggedValue {
    byte[] data;
    int tag;

    TaggedValue() {
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TaggedValue)) {
            return false;
        }
        TaggedValue taggedValue = (TaggedValue) obj;
        if (this.tag == taggedValue.tag && Arrays.equals(this.data, taggedValue.data)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // For example, tag 1 with empty data gives (1 + 527) * 31 + 1 = 16369; null data hashes to
        // 0.
        return ((this.tag + 527) * 31) + Arrays.hashCode(this.data);
    }
}
