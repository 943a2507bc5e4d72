// Stand-in for Google Play services' PendingResult: what a snapshot call returns. The in-memory
// service answers at once, so the result is already there.
package y;

public final class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /** Waits for the result. */
    public R d() {
        return result;
    }

    /** Hands the result to the callback. */
    public void g(f_2<R> callback) {
        callback.a(result);
    }
}
