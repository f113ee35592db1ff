package as.leap.exception;

/**
 * A failure of an OAuth sign-in flow.
 */
public class LCOAuthException extends LCException {

    /**
     * Code 0; the cause's toString() becomes the message.
     */
    public LCOAuthException(Throwable cause) {
        super(cause);
    }
}
