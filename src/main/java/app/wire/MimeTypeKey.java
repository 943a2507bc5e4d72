/*
 * A KeyField named "mimeType", built with the fixed number 4100000.
 */
package app.wire;

public final class MimeTypeKey extends fields.KeyField {
    public MimeTypeKey(int i) {
        super("mimeType", 4100000);
    }
}
