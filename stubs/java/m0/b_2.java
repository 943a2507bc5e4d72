// Stand-in for the Play Games snapshots API (Games.Snapshots in Google Play services), l its one
// instance: load, open, resolve and commit against the in-memory PlayGamesService, while the
// client is connected (else the call fails with status 4, sign-in required).
package m0;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.PlayGamesService;
import com.google.android.gms.games.PlayGamesService.SavedSnapshot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import snapshot.SnapshotContents;
import v0.d_2;
import v0.f_2;
import v0.i_2;
import y.PendingResult;

public final class b_2 {
    public static final b_2 l = new b_2();

    private static final Status SIGN_IN_REQUIRED = new Status(4);

    private b_2() {
    }

    /** Loads the metadata of every snapshot. */
    public PendingResult<i_2.b_2> a(GoogleApiClient client, boolean forceReload) {
        if (!client.n()) {
            return new PendingResult<>(new i_2.b_2(SIGN_IN_REQUIRED, null));
        }
        List<d_2> metadata = new ArrayList<>();
        for (SavedSnapshot saved : PlayGamesService.getSnapshots()) {
            metadata.add(metadata(saved));
        }
        return new PendingResult<>(new i_2.b_2(new Status(0), new a0.a_2<>(metadata)));
    }

    /** Opens the named snapshot, creating it if asked; 4004 while it has a conflict. */
    public PendingResult<i_2.c_2> c(GoogleApiClient client, String name, boolean create) {
        if (!client.n()) {
            return new PendingResult<>(new i_2.c_2(SIGN_IN_REQUIRED, null, null, null));
        }
        SavedSnapshot saved = PlayGamesService.openSnapshot(name, create);
        if (saved == null) {
            return new PendingResult<>(new i_2.c_2(new Status(4000), null, null, null));
        }
        return new PendingResult<>(opened(saved));
    }

    /** Resolves a conflict with the chosen snapshot and opens the result. */
    public PendingResult<i_2.c_2> b(GoogleApiClient client, String conflictId, v0.a_2 snapshot) {
        if (!client.n()) {
            return new PendingResult<>(new i_2.c_2(SIGN_IN_REQUIRED, null, null, null));
        }
        SavedSnapshot saved = PlayGamesService.resolveConflict(conflictId, contents(snapshot),
                snapshot.u().j0());
        if (saved == null) {
            return new PendingResult<>(new i_2.c_2(new Status(4006), null, null, null));
        }
        return new PendingResult<>(opened(saved));
    }

    /** Commits the snapshot's contents and closes it. */
    public PendingResult<i_2.a_2> d(GoogleApiClient client, v0.a_2 snapshot, f_2 change) {
        if (!client.n()) {
            return new PendingResult<>(new i_2.a_2(SIGN_IN_REQUIRED));
        }
        PlayGamesService.commitSnapshot(snapshot.u().n0(), contents(snapshot),
                snapshot.u().getVersion());
        return new PendingResult<>(new i_2.a_2(new Status(0)));
    }

    private static i_2.c_2 opened(SavedSnapshot saved) {
        String conflictId = PlayGamesService.getConflictId(saved.name);
        if (conflictId == null) {
            return new i_2.c_2(new Status(0), snapshot(saved), null, null);
        }
        return new i_2.c_2(new Status(4004), snapshot(saved),
                snapshot(PlayGamesService.getConflict(conflictId)), conflictId);
    }

    private static d_2 metadata(SavedSnapshot saved) {
        return new d_2(saved.name, saved.lastModified, saved.version);
    }

    private static v0.a_2 snapshot(SavedSnapshot saved) {
        return new v0.a_2(metadata(saved), new SnapshotContents(saved.contents));
    }

    private static byte[] contents(v0.a_2 snapshot) {
        try {
            return snapshot.o0().p0();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
