// Stand-in for the Play Games SnapshotMetadataChange: a is the empty change.
package v0;

public final class f_2 {
    public static final f_2 a = new f_2();

    private f_2() {
    }
}
