/*
 * A SizeLimit built with the fixed value 5000000.
 */
package app.wire;

public final class LargeSizeLimit extends SizeLimit {
    public LargeSizeLimit(int i) {
        super(5000000);
    }
}
