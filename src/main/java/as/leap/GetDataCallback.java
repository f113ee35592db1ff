package as.leap;

import as.leap.exception.LCException;

/**
 * Passes the downloaded bytes, or the error, on to done.
 */
public abstract class GetDataCallback extends LCCallback<byte[]> {

    public abstract void done(byte[] data, LCException e);

    @Override
    public final void internalDone(byte[] data, LCException e) {
        done(data, e);
    }
}
