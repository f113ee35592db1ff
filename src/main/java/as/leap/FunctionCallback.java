package as.leap;

import as.leap.exception.LCException;

/**
 * Passes what the cloud function returned, or the error, on to done.
 */
public abstract class FunctionCallback<T> extends LCCallback<T> {

    public abstract void done(T result, LCException e);

    @Override
    public final void internalDone(T result, LCException e) {
        done(result, e);
    }
}
