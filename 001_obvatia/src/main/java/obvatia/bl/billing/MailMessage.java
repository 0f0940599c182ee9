/*
 * Immutable result of sending one invoice: both fields are final and set only by the constructor.
 */
package obvatia.bl.billing;

import java.io.Serializable;

/**
 * What sending one invoice by e-mail or fax gave: the address it went to, or the message of the
 * error that stopped it.
 */
public class MailMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String message;
    /**
     * When true, message holds the error text; otherwise it holds the destination address.
     */
    private final boolean error;

    public MailMessage(String message, boolean error) {
        this.message = message;
        this.error = error;
    }

    public String getMessage() {
        return message;
    }

    public boolean isError() {
        return error;
    }
}
