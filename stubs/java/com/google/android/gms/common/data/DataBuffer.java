// Stand-in for Google Play services' DataBuffer: getCount(), release(), iterable.
package com.google.android.gms.common.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A concrete class over a copied list here, whereas Play services declares an interface.
 */
public class DataBuffer<T> implements Iterable<T> {
    private final List<T> items;

    public DataBuffer(List<T> items) {
        this.items = new ArrayList<>(items);
    }

    public int getCount() {
        return items.size();
    }

    public void release() {
        items.clear();
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }
}
