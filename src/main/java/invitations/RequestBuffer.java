/*
 * Turns row i of a data holder into an Invitation, built from the row's id, recipient and
 * comma-joined recipients columns; getCount gives the number of rows, and release closes the
 * holder.
 */
package invitations;

import com.google.android.gms.common.data.DataHolder;

/**
 * Loaded game requests, one row of the holder each; release closes the holder.
 */
public final class RequestBuffer {
    private final DataHolder holder;

    public RequestBuffer(DataHolder holder) {
        this.holder = holder;
    }

    public int getCount() {
        return holder.getCount();
    }

    public Invitation get(int i) {
        String joined = holder.getString("recipients", i);
        // An empty column gives no recipients rather than one with an empty name; "a,b" gives two
        // recipients.
        String[] names = joined.isEmpty() ? new String[0] : joined.split(",");
        Recipient[] recipients = new Recipient[names.length];
        for (int n = 0; n < names.length; n++) {
            recipients[n] = new Recipient(names[n]);
        }
        return new Invitation(holder.getString("id", i), new Recipient(holder.getString("recipient", i)),
                new Recipients(recipients));
    }

    public void release() {
        holder.close();
    }
}
