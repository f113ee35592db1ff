/*
 * Hands done the result cast to a cloud config, or null whenever an exception is reported, so done
 * receives null on failure.
 */
package as.leap;

import as.leap.exception.LCException;

public abstract class ValueChangedCallback extends LCCallback {
    public abstract void done(LCCloudConfig config);

    @Override
    public void internalDone(Object result, LCException exception) {
        LCCloudConfig config = null;
        if (exception == null) {
            config = (LCCloudConfig) result;
        }
        done(config);
    }
}
