// Stand-in for Google Play services' data buffer (AbstractDataBuffer): b() the count, a() release,
// iterable.
package a0;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class a_2<T> implements Iterable<T> {
    private final List<T> items;

    public a_2(List<T> items) {
        this.items = new ArrayList<>(items);
    }

    public int b() {
        return items.size();
    }

    public void a() {
        items.clear();
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }
}
