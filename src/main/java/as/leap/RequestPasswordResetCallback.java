package as.leap;

import as.leap.exception.LCException;

/**
 * Passes only the exception on to done. It is null on success.
 */
public abstract class RequestPasswordResetCallback extends LCCallback<Void>{

    /**
     * Override this function with the code you want to run after the password-reset message is complete.
     * @param e The exception raised by the password-reset message, or null if it succeeded.
     */
    public abstract void done(LCException e);

    /**
     * Final, so subclasses implement done and the unused Void result is dropped.
     */
    @Override
    public final void internalDone(Void results, LCException e) {
        done(e);
    }

}
