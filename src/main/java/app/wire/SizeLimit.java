package app.wire;

/**
 * A size limit, in bytes.
 */
public class SizeLimit {
    public final int limit;

    public SizeLimit(int limit) {
        this.limit = limit;
    }
}
