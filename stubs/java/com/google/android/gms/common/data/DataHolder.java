// Stand-in for Play services' DataHolder: rows of named values that the service hands back, with
// the status code of the call. Reading after close() fails, as with the real cursor windows.
package com.google.android.gms.common.data;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class DataHolder implements Closeable {
    private final List<Map<String, Object>> rows;
    private final int statusCode;
    private boolean closed;

    public DataHolder(List<Map<String, Object>> rows, int statusCode) {
        this.rows = new ArrayList<>(rows);
        this.statusCode = statusCode;
    }

    /** An empty holder with the given status. */
    public static DataHolder empty(int statusCode) {
        return new DataHolder(new ArrayList<Map<String, Object>>(), statusCode);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public synchronized int getCount() {
        return closed ? 0 : rows.size();
    }

    public String getString(String column, int row) {
        return (String) value(column, row);
    }

    public int getInteger(String column, int row) {
        return ((Number) value(column, row)).intValue();
    }

    private synchronized Object value(String column, int row) {
        if (closed) {
            throw new IllegalArgumentException("Buffer is closed.");
        }
        return rows.get(row).get(column);
    }

    @Override
    public synchronized void close() {
        closed = true;
    }
}
