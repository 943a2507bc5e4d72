/*
 * A single callback that receives one result of type R.
 */
package callback;

public interface ResultListener<R> {
    void onResult(R result);
}
