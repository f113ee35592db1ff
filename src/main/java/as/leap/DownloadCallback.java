/*
 * Callback for a download that passes the string data and any error straight to done.
 */
package as.leap;

import as.leap.exception.LCException;

public abstract class DownloadCallback extends LCCallback<String> {


    @Override
    public final void internalDone(String data, LCException e) {
        done(data,e);
    }

    public abstract void done(String data, LCException e);

}
