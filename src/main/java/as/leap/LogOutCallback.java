/*
 * Passes only the error of a logout on to done; the Void result is dropped.
 */
package as.leap;

import as.leap.exception.LCException;

public abstract class LogOutCallback extends LCCallback<Void> {

    public abstract void done(LCException e);

    @Override
    public final void internalDone(Void aVoid, LCException e) {
        done(e);
    }
}
