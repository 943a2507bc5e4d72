/*
 * Wraps a data holder so each row reads as an AchievementEntry, by index through get or in order
 * through the iterator. Entries are built fresh on each call from the holder's columns.
 */
package achievements;

import com.google.android.gms.common.data.DataHolder;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The loaded achievements, one row of the holder each; release closes the holder.
 */
public final class AchievementBuffer implements Iterable<AchievementEntry> {
    private final DataHolder holder;

    public AchievementBuffer(DataHolder holder) {
        this.holder = holder;
    }

    public int getCount() {
        return holder.getCount();
    }

    public AchievementEntry get(int i) {
        // Each call reads the id, state, type and step columns of row i and copies them into a new
        // entry, so entries already built keep their values.
        return new AchievementEntry(holder.getString("id", i), holder.getInteger("state", i),
                holder.getInteger("type", i), holder.getInteger("current_steps", i),
                holder.getInteger("total_steps", i));
    }

    public void release() {
        holder.close();
    }

    @Override
    public Iterator<AchievementEntry> iterator() {
        return new Iterator<AchievementEntry>() {
            private int next;

            @Override
            public boolean hasNext() {
                // The count is read again on each call rather than fixed when the iterator is
                // made.
                return next < getCount();
            }

            @Override
            public AchievementEntry next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                // Post-increment hands out row next and moves on, so rows come out as 0, 1, 2 and
                // so on.
                return get(next++);
            }
        };
    }
}
