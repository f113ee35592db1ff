/*
 * Callback for earning coins: on success done gets the amount, on error it gets -1 with the
 * exception.
 */
package as.leap;

import as.leap.exception.LCException;

public abstract class EarnCoinCallback extends LCCallback<Integer> {

    @Override
    public final void internalDone(Integer amount, LCException e) {
        if (e == null) {
            done(amount,null);
        } else {
            done(-1, e);
        }
    }

    public abstract void done(Integer amount, LCException e);
}
