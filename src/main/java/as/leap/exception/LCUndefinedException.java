package as.leap.exception;

/**
 * The server answered with something the SDK does not know.
 */
public class LCUndefinedException extends LCException {

    public LCUndefinedException() {
        // Code -1, like other errors without a code; check the class instead.
        super(-1, "undefined error");
    }
}
