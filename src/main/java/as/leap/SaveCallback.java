package as.leap;

import as.leap.exception.LCException;

/**
 * Passes only the exception on to done. It is null on success.
 */
public abstract class SaveCallback extends LCCallback<Void>{

    /**
     * Override this function with the code you want to run after the save is complete.
     * @param e The exception raised by the save, or null if it succeeded.
     */
    public abstract void done(LCException e);

    /**
     * Public and final. Subclasses implement done, and the Void result is dropped.
     */
    @Override
    public final void internalDone(Void avoid,LCException e) {
        done(e);
    }

}
