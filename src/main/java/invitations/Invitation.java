package invitations;

/**
 * A game request: its id (null until sent), the recipient it is for and everyone it went to.
 */
public final class Invitation {
    private final String id;
    private final Recipient recipient;
    private final Recipients recipients;

    public Invitation(String id, Recipient recipient, Recipients recipients) {
        this.id = id;
        this.recipient = recipient;
        this.recipients = recipients;
    }

    public String getId() {
        return id;
    }

    public Recipient getRecipient() {
        return recipient;
    }

    public Recipients getRecipients() {
        return recipients;
    }
}
