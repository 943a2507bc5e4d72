/*
 * A fixed, iterable list of game-request recipients.
 */
package invitations;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class Recipients implements Iterable<Recipient> {
    private final List<Recipient> recipients;

    public Recipients(Recipient... recipients) {
        // Clones the array first, so later changes to the caller's array don't reach this list.
        this.recipients = Arrays.asList(recipients.clone());
    }

    @Override
    public Iterator<Recipient> iterator() {
        return recipients.iterator();
    }
}
