/*
 * Tests the wire classes: a message's writes must match its declared size, field storages compare
 * by tag and bytes, and tags are written as varints bounded by the output's window.
 */
package app.wire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;

public class WireTest {
    /**
     * Declares a size of 3 plus missing, while writeTo writes a one-byte tag for x=1 and then the
     * two data bytes, so any nonzero missing makes the size wrong.
     */
    static class Point extends Message {
        public int x = 1;
        public byte[] data = {7, 8};
        int missing;

        @Override
        protected int getSerializedSize() {
            return 3 + missing;
        }

        @Override
        public void writeTo(CodedOutput out) {
            out.writeTag(x);
            out.writeBytesNoTag(data);
        }
    }

    /**
     * Builds a storage holding one tagged value by adding it straight to the private entries list;
     * each int is cut to a byte.
     */
    @SuppressWarnings("unchecked")
    private static FieldStorage storage(int tag, int... bytes) throws Exception {
        FieldStorage storage = new FieldStorage();
        TaggedValue value = new TaggedValue();
        value.tag = tag;
        value.data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value.data[i] = (byte) bytes[i];
        }
        Field entries = FieldStorage.class.getDeclaredField("entries");
        entries.setAccessible(true);
        ((List<TaggedValue>) entries.get(storage)).add(value);
        return storage;
    }

    @Test
    public void messageWritesExactlyItsSizeAndPrintsItsFields() {
        Point point = new Point();
        assertArrayEquals(new byte[] {1, 7, 8}, Message.toByteArray(point));
        assertEquals("Point{x=1, data=[7, 8]}", point.toString());

        // The declared size becomes 4 against 3 bytes written, so serializing throws.
        point.missing = 1;
        assertThrows(IllegalStateException.class, () -> Message.toByteArray(point));
    }

    @Test
    public void fieldStoragesCompareByTaggedEntries() throws Exception {
        FieldStorage storage = storage(8, 1, 2);
        assertEquals(storage(8, 1, 2), storage);
        assertEquals(storage(8, 1, 2).hashCode(), storage.hashCode());
        assertNotEquals(storage(16, 1, 2), storage);
        assertNotEquals(storage(8, 1, 3), storage);
        assertNotEquals(storage(8, 1, 2).hashCode(), storage(8, 1, 3).hashCode());
        assertEquals(storage, storage.clone());
    }

    @Test
    public void tagsAreVarintsAndWritesStayInTheirWindow() throws Exception {
        // 300 needs two 7-bit groups (0xAC, then 2), and -1 takes all five bytes of a 32-bit
        // varint.
        assertEquals(2, CodedOutput.computeTagSize(300));
        assertEquals(5, CodedOutput.computeTagSize(-1));
        byte[] bytes = new byte[4];
        // The window is bytes 1 and 2 of the array, so bytes 0 and 3 must stay zero.
        CodedOutput out = CodedOutput.newInstance(bytes, 1, 2);
        // Two bytes are still free, so the check fails before any write.
        assertThrows(IllegalStateException.class, out::checkNoSpaceLeft);
        out.writeTag(300);
        out.checkNoSpaceLeft();
        assertArrayEquals(new byte[] {0, (byte) 0xAC, 2, 0}, bytes);
        assertThrows(IllegalStateException.class, () -> out.writeTag(1));
        assertThrows(IllegalStateException.class, () -> out.writeBytesNoTag(new byte[1]));
        // A two-byte tag is sized as it is written, so the storage serializes to hash.
        assertEquals(storage(300, 5).hashCode(), storage(300, 5).hashCode());
    }
}
