package commit;

/**
 * What a snapshot commit reports back.
 */
public class CommitInfo {
}
