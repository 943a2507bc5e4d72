// Stand-in for the Play Games snapshots API (Games.Snapshots in Google Play services): load, open,
// resolve and commit against the in-memory PlayGamesService, while the client is connected (else
// the call fails with status 4, sign-in required); and its results: CommitSnapshotResult,
// LoadSnapshotsResult, OpenSnapshotResult.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBuffer;
import com.google.android.gms.games.PlayGamesService;
import com.google.android.gms.games.PlayGamesService.SavedSnapshot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import snapshot.SnapshotContents;

/**
 * A concrete class here, whereas Play services declares Snapshots as an interface.
 */
public final class Snapshots {
    private static final Status SIGN_IN_REQUIRED = new Status(CommonStatusCodes.SIGN_IN_REQUIRED);

    /** Loads the metadata of every snapshot. */
    public PendingResult<LoadSnapshotsResult> load(GoogleApiClient client, boolean forceReload) {
        // forceReload is ignored here; in Play services it makes the load go to the server instead
        // of using locally cached data.
        if (!client.isConnected()) {
            return new PendingResult<>(new LoadSnapshotsResult(SIGN_IN_REQUIRED, null));
        }
        List<SnapshotMetadata> metadata = new ArrayList<>();
        for (SavedSnapshot saved : PlayGamesService.getSnapshots()) {
            metadata.add(metadata(saved));
        }
        return new PendingResult<>(new LoadSnapshotsResult(new Status(CommonStatusCodes.SUCCESS), new DataBuffer<>(metadata)));
    }

    /** Opens the named snapshot, creating it if asked; 4004 while it has a conflict. */
    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean create) {
        if (!client.isConnected()) {
            return new PendingResult<>(new OpenSnapshotResult(SIGN_IN_REQUIRED, null, null, null));
        }
        SavedSnapshot saved = PlayGamesService.openSnapshot(name, create);
        if (saved == null) {
            return new PendingResult<>(new OpenSnapshotResult(new Status(4000), null, null, null));
        }
        return new PendingResult<>(opened(saved));
    }

    /** Resolves a conflict with the chosen snapshot and opens the result. */
    public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId,
            Snapshot snapshot) {
        if (!client.isConnected()) {
            return new PendingResult<>(new OpenSnapshotResult(SIGN_IN_REQUIRED, null, null, null));
        }
        SavedSnapshot saved = PlayGamesService.resolveConflict(conflictId, contents(snapshot),
                snapshot.getMetadata().getLastModifiedTimestamp());
        if (saved == null) {
            return new PendingResult<>(new OpenSnapshotResult(new Status(4006), null, null, null));
        }
        return new PendingResult<>(opened(saved));
    }

    /** Commits the snapshot's contents and closes it. */
    public PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot,
            SnapshotMetadataChange change) {
        // The change argument is ignored here, so no description or other metadata is stored,
        // unlike Play services, which applies it on commit.
        if (!client.isConnected()) {
            return new PendingResult<>(new CommitSnapshotResult(SIGN_IN_REQUIRED));
        }
        PlayGamesService.commitSnapshot(snapshot.getMetadata().getUniqueName(), contents(snapshot),
                snapshot.getMetadata().getVersion());
        return new PendingResult<>(new CommitSnapshotResult(new Status(CommonStatusCodes.SUCCESS)));
    }

    private static OpenSnapshotResult opened(SavedSnapshot saved) {
        String conflictId = PlayGamesService.getConflictId(saved.name);
        if (conflictId == null) {
            return new OpenSnapshotResult(new Status(CommonStatusCodes.SUCCESS), snapshot(saved), null, null);
        }
        return new OpenSnapshotResult(new Status(4004), snapshot(saved),
                snapshot(PlayGamesService.getConflict(conflictId)), conflictId);
    }

    private static SnapshotMetadata metadata(SavedSnapshot saved) {
        return new SnapshotMetadata(saved.name, saved.lastModified, saved.version);
    }

    private static Snapshot snapshot(SavedSnapshot saved) {
        return new Snapshot(metadata(saved), new SnapshotContents(saved.contents));
    }

    private static byte[] contents(Snapshot snapshot) {
        try {
            return snapshot.getSnapshotContents().readFully();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class CommitSnapshotResult implements Result {
        private final Status status;

        public CommitSnapshotResult(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }

    /** The metadata of every snapshot; a failed load has none. */
    public static final class LoadSnapshotsResult implements Result {
        private final Status status;
        private final DataBuffer<SnapshotMetadata> metadata;

        public LoadSnapshotsResult(Status status, DataBuffer<SnapshotMetadata> metadata) {
            this.status = status;
            this.metadata = metadata;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DataBuffer<SnapshotMetadata> getSnapshots() {
            return metadata;
        }
    }

    /**
     * getSnapshot() the opened (on a conflict, the stored) snapshot; on a conflict
     * getConflictingSnapshot() the other and getConflictId() its id.
     */
    public static final class OpenSnapshotResult implements Result {
        private final Status status;
        private final Snapshot snapshot;
        private final Snapshot conflicting;
        private final String conflictId;

        public OpenSnapshotResult(Status status, Snapshot snapshot, Snapshot conflicting, String conflictId) {
            this.status = status;
            this.snapshot = snapshot;
            this.conflicting = conflicting;
            this.conflictId = conflictId;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflicting;
        }

        public String getConflictId() {
            return conflictId;
        }
    }
}
