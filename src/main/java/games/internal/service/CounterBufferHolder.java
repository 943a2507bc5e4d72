/*
 * Forwards flush to the CounterBuffer held in an atomic reference, and does nothing while none is
 * set.
 */
package games.internal.service;

import java.util.concurrent.atomic.AtomicReference;

public abstract class CounterBufferHolder {
    private final AtomicReference<CounterBuffer> flusherRef = new AtomicReference<>();

    public final void flush() {
        CounterBuffer flusher = flusherRef.get();
        if (flusher != null) {
            flusher.flush();
        }
    }
}
