/*
 * Callback for a count query: on success done gets the count, on error it gets -1 with the
 * exception.
 */
package as.leap;

import as.leap.exception.LCException;

public abstract class CountCallback extends LCCallback<Integer> {

    @Override
    public final void internalDone(Integer count, LCException e) {
        if (e == null) {
            done(count, null);
        } else {
            done(-1, e);
        }
    }

    public abstract void done(int count, LCException e);

}
