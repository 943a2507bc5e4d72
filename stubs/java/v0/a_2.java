// Stand-in for the Play Games Snapshot: o0() its contents, u() its metadata.
package v0;

import snapshot.SnapshotContents;

public final class a_2 {
    private final d_2 metadata;
    private final SnapshotContents contents;

    public a_2(d_2 metadata, SnapshotContents contents) {
        this.metadata = metadata;
        this.contents = contents;
    }

    public SnapshotContents o0() {
        return contents;
    }

    public d_2 u() {
        return metadata;
    }
}
