/*
 * Forwards only the exception to done, since the result carries nothing; internalDone is final.
 */
package as.leap;

import as.leap.exception.LCException;

public abstract class SendCallback extends LCCallback<Void> {
    public abstract void done(LCException e);

    @Override
    public final void internalDone(Void results, LCException e) {
        done(e);
    }
}
