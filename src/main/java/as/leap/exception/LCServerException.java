package as.leap.exception;

/**
 * An error met on the way to or from the server. Keeps the HTTP status when one came back.
 */
public class LCServerException extends LCException {

    /**
     * Stays 0 unless setHttpStatusCode is called; only errors that carry a response set it.
     */
    private int httpStatusCode;

    public LCServerException(String message) {
        super(-1, message);
    }

    public LCServerException(Throwable cause) {
        super(cause);
    }

    public LCServerException(int code, String message) {
        super(code, message);
    }

    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }
}
