package as.leap.exception;

/**
 * An error of the SDK or of the server. Code 0 wraps another throwable (see getCause()); code 100
 * means the server could not be reached; other codes are the server's errorCode.
 */
public class LCException extends Exception {

    private final int code;

    public LCException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * Code 0 marks a wrapped throwable; getMessage() is then the cause's toString().
     */
    public LCException(Throwable cause) {
        super(cause);
        this.code = 0;
    }

    public int getCode() {
        return code;
    }
}
