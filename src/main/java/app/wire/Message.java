/*
 * Base class for serializable messages. Subclasses override getSerializedSize and writeTo, whose
 * defaults report 0 bytes and write nothing. toByteArray allocates exactly the reported size, has
 * the message write into it and then calls checkNoSpaceLeft on the output. toString delegates to
 * MessagePrinter.
 */
package app.wire;

import java.io.IOException;

public abstract class Message {
    public static final byte[] toByteArray(Message message) {
        // The size is read once, and writeTo must produce exactly this many bytes into the buffer.
        int size = message.getSerializedSize();
        byte[] bytes = new byte[size];
        try {
            // Never taken; lets the IOException handler compile.
            if (false) {
                throw (IOException) null;
            }
            CodedOutput output = CodedOutput.newInstance(bytes, 0, size);
            message.writeTo(output);
            output.checkNoSpaceLeft();
            return bytes;
        } catch (IOException e) {
            throw new RuntimeException("Serializing to a byte array threw an IOException (should never happen).",
                    e);
        }
    }

    protected int getSerializedSize() {
        return 0;
    }

    public Message cloneMessage() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy and throws CloneNotSupportedException unless the
        // runtime class implements Cloneable.
        return (Message) super.clone();
    }

    public void writeTo(CodedOutput codedOutput) {
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return cloneMessage();
    }

    @Override
    public String toString() {
        return MessagePrinter.print(this);
    }
}
