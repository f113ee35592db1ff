/*
 * Callback for a cloud config load that passes the config and any error straight to done.
 */
package as.leap;

import as.leap.exception.LCException;

public abstract class ConfigCallback extends LCCallback<LCCloudConfig> {


    @Override
    public final void internalDone(LCCloudConfig config, LCException e) {
        done(config, e);
    }

    public abstract void done(LCCloudConfig config, LCException e);

}
