// Stand-in for the Play Games SnapshotMetadata: the unique name and the last-modified time; also
// the version of the stored snapshot it was read at.
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadata {
    private final String name;
    private final long lastModified;
    private final int version;

    public SnapshotMetadata(String name, long lastModified, int version) {
        this.name = name;
        this.lastModified = lastModified;
        this.version = version;
    }

    public String getUniqueName() {
        return name;
    }

    public long getLastModifiedTimestamp() {
        return lastModified;
    }

    public int getVersion() {
        return version;
    }
}
