package as.leap;

import as.leap.exception.LCException;

/**
 * Base of every callback. The tasks call internalDone with the result or the error; each subclass
 * turns it into its own done(..).
 */
public abstract class LCCallback<T> {

    /**
     * Subclasses make this final and pass both arguments on to their own done.
     */
    public abstract void internalDone(T result, LCException e);
}
