// Stand-in for the Play Games Snapshots results: a_2 a commit's (CommitSnapshotResult), b_2 a
// load's (LoadSnapshotsResult), c_2 an open's or a resolution's (OpenSnapshotResult).
package v0;

import com.google.android.gms.common.api.Status;

public final class i_2 {
    private i_2() {
    }

    public static final class a_2 {
        private final Status status;

        public a_2(Status status) {
            this.status = status;
        }

        public Status y0() {
            return status;
        }
    }

    /** The metadata of every snapshot; a failed load has none. */
    public static final class b_2 {
        private final Status status;
        private final a0.a_2<d_2> metadata;

        public b_2(Status status, a0.a_2<d_2> metadata) {
            this.status = status;
            this.metadata = metadata;
        }

        public Status y0() {
            return status;
        }

        public a0.a_2<d_2> q0() {
            return metadata;
        }
    }

    /** y() the opened (on a conflict, the stored) snapshot; on a conflict L() the other and x0() its id. */
    public static final class c_2 {
        private final Status status;
        private final v0.a_2 snapshot;
        private final v0.a_2 conflicting;
        private final String conflictId;

        public c_2(Status status, v0.a_2 snapshot, v0.a_2 conflicting, String conflictId) {
            this.status = status;
            this.snapshot = snapshot;
            this.conflicting = conflicting;
            this.conflictId = conflictId;
        }

        public Status y0() {
            return status;
        }

        public v0.a_2 y() {
            return snapshot;
        }

        public v0.a_2 L() {
            return conflicting;
        }

        public String x0() {
            return conflictId;
        }
    }
}
