/*
 * Builds a request's details through a Builder: from sets the recipient, and build copies it into
 * a new immutable RequestDetails.
 */
package invitations;

/**
 * What a request asks for, built from its recipient.
 */
public final class RequestDetails {
    private final Recipient recipient;

    private RequestDetails(Recipient recipient) {
        this.recipient = recipient;
    }

    public static final class Builder {
        private Recipient recipient;

        public Builder from(Recipient recipient) {
            this.recipient = recipient;
            return this;
        }

        /**
         * Without a from call, the details carry a null recipient.
         */
        public RequestDetails build() {
            return new RequestDetails(recipient);
        }
    }
}
