package as.leap;

import java.util.List;

import as.leap.exception.LCException;

/**
 * Passes the list that was found, or the error, on to done.
 */
public abstract class FindCallback<T> extends LCCallback<List<T>> {

    public abstract void done(List<T> list, LCException e);

    /**
     * Final: subclasses implement done, and the tasks call this, which only forwards.
     */
    @Override
    public final void internalDone(List<T> list, LCException e) {
        done(list, e);
    }
}
