package as.leap;

import as.leap.exception.LCException;

/**
 * Passes the object that was fetched, or the error, on to done.
 */
public abstract class GetCallback<T> extends LCCallback<T> {

    public abstract void done(T object, LCException e);

    @Override
    public final void internalDone(T object, LCException e) {
        done(object, e);
    }
}
