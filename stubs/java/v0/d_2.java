// Stand-in for the Play Games SnapshotMetadata: n0() the unique name, j0() the last-modified time;
// also the version of the stored snapshot it was read at.
package v0;

public final class d_2 {
    private final String name;
    private final long lastModified;
    private final int version;

    public d_2(String name, long lastModified, int version) {
        this.name = name;
        this.lastModified = lastModified;
        this.version = version;
    }

    public String n0() {
        return name;
    }

    public long j0() {
        return lastModified;
    }

    public int getVersion() {
        return version;
    }
}
