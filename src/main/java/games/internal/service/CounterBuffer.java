/*
 * Holds counts keyed by id; flush reports each one to the subclass through onCountFlushed and then
 * empties the map, all under one lock.
 */
package games.internal.service;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class CounterBuffer {
    private HashMap<String, AtomicInteger> counts = new HashMap<>();
    private Object lock = new Object();

    public final void flush() {
        synchronized (lock) {
            for (Map.Entry<String, AtomicInteger> e : counts.entrySet()) {
                onCountFlushed(e.getKey(), e.getValue().get());
            }
            // Clearing after the loop means counts reported in this pass are not reported again on
            // the next flush.
            counts.clear();
        }
    }

    protected abstract void onCountFlushed(String id, int count);
}
