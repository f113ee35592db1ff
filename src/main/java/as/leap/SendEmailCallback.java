package as.leap;

import as.leap.exception.LCException;

/**
 * Passes only the exception on to done. It is null on success.
 */
public abstract class SendEmailCallback extends LCCallback<Void>{

    /**
     * Override this function with the code you want to run after the email request is complete.
     * @param e The exception raised by the request, or null if it succeeded.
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
