package snapshot;

import java.io.IOException;

/**
 * The contents of one saved-game snapshot: p0 reads them all, U replaces them.
 */
public class SnapshotContents {
    private byte[] data;

    public SnapshotContents(byte[] data) {
        this.data = data == null ? new byte[0] : data.clone();
    }

    public byte[] p0() throws IOException {
        return data.clone();
    }

    public boolean U(byte[] content) {
        data = content == null ? new byte[0] : content.clone();
        return true;
    }
}
