/*
 * Holds the account name of one game-request recipient, read back through getAccountName.
 */
package invitations;

public final class Recipient {
    private final String accountName;

    public Recipient(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountName() {
        return accountName;
    }
}
