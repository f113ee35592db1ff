package as.leap;

import as.leap.exception.LCException;

/**
 * Passes only the exception on to done. It is null on success.
 */
public abstract class VerifyReceiptCallback extends LCCallback<Void>{

    /**
     * Override this function with the code you want to run after the verification is complete.
     * @param e The exception raised by the verification, or null if it succeeded.
     */
    public abstract void done(LCException e);

    /**
     * Final, so subclasses implement done and the Void result is dropped.
     */
    @Override
    public final void internalDone(Void aVoid,LCException e) {
        done(e);
    }
}
