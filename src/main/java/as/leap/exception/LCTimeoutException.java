package as.leap.exception;

/**
 * The server did not answer in time.
 */
public class LCTimeoutException extends LCException {

    public LCTimeoutException() {
        // Code -1; tell timeouts apart by class, not by code.
        super(-1, "request timed out");
    }
}
