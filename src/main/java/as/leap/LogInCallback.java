package as.leap;

import as.leap.exception.LCException;

/**
 * Passes the user who logged in, or the error, on to done.
 */
public abstract class LogInCallback<T extends AbstractUser> extends LCCallback<T> {

    public abstract void done(T user, LCException e);

    /**
     * Final, so subclasses hear the result only through done.
     */
    @Override
    public final void internalDone(T user, LCException e) {
        done(user, e);
    }
}
