/*
 * Callback for a password change that reports only the error, or null on success.
 */
package as.leap;

import as.leap.exception.LCException;

public abstract class ChangePasswordCallback extends LCCallback<Void> {
    public abstract void done(LCException e);


    @Override
    public final void internalDone(Void value, LCException e) {
        done(e);
    }
}
