/*
 * Callback for a delete that reports only the error, or null on success.
 */
package as.leap;

import as.leap.exception.LCException;

/**
 * 删除回调
 */
public abstract class DeleteCallback extends LCCallback<Void> {

    @Override
    public final void internalDone(Void aVoid, LCException e) {
        done(e);
    }

    public abstract void done(LCException e);

}
