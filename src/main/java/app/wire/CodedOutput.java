package app.wire;

/**
 * Writes wire-format bytes into a fixed window of a byte array. Writing past the end of the
 * window throws.
 */
public final class CodedOutput {
    private final byte[] buffer;
    private final int limit;
    private int position;

    private CodedOutput(byte[] buffer, int offset, int length) {
        this.buffer = buffer;
        this.position = offset;
        this.limit = offset + length;
    }

    public static CodedOutput newInstance(byte[] buffer) {
        return newInstance(buffer, 0, buffer.length);
    }

    public static CodedOutput newInstance(byte[] buffer, int offset, int length) {
        return new CodedOutput(buffer, offset, length);
    }

    /**
     * The tag as an unsigned varint: seven bits a byte, low bits first.
     */
    public void writeTag(int tag) {
        while ((tag & ~0x7F) != 0) {
            writeByte((tag & 0x7F) | 0x80);
            tag >>>= 7;
        }
        writeByte(tag);
    }

    /**
     * The bytes as they are, with no length before them.
     */
    public void writeBytesNoTag(byte[] bytes) {
        if (limit - position < bytes.length) {
            throw outOfSpace();
        }
        System.arraycopy(bytes, 0, buffer, position, bytes.length);
        position += bytes.length;
    }

    /**
     * The number of bytes writeTag takes for this tag.
     */
    public static int computeTagSize(int tag) {
        int size = 1;
        while ((tag & ~0x7F) != 0) {
            tag >>>= 7;
            size++;
        }
        return size;
    }

    /**
     * Throws while bytes of the window remain unwritten.
     */
    public void checkNoSpaceLeft() {
        if (position != limit) {
            throw new IllegalStateException("Did not write as much data as expected: "
                    + (limit - position) + " bytes left.");
        }
    }

    private void writeByte(int value) {
        if (position == limit) {
            throw outOfSpace();
        }
        buffer[position++] = (byte) value;
    }

    private IllegalStateException outOfSpace() {
        return new IllegalStateException("Out of space: position " + position + ", limit " + limit + ".");
    }
}
