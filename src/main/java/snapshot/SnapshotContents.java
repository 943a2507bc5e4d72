package snapshot;

import java.io.IOException;

/**
 * The contents of one saved-game snapshot: readFully reads them all, writeBytes replaces them.
 */
public class SnapshotContents {
    private byte[] data;

    public SnapshotContents(byte[] data) {
        this.data = data == null ? new byte[0] : data.clone();
    }

    public byte[] readFully() throws IOException {
        return data.clone();
    }

    public boolean writeBytes(byte[] content) {
        data = content == null ? new byte[0] : content.clone();
        return true;
    }
}
