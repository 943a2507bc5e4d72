// Stand-in for Google Play services' ResultCallback: told the result of a pending call.
package y;

public interface f_2<R> {
    void a(R result);
}
