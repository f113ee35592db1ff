/*
 * Abstract base for readable sources, pairing throwing read methods with try variants. Its
 * progress callback forwards only increasing percentages and returns the listener's answer on
 * whether to continue.
 */
package as.leap.utils;

import as.leap.exception.LCException;

import java.io.IOException;

public abstract class SourceHandle {
    public abstract String readString() throws LCException, IOException;

    public abstract String tryReadString();


    public abstract byte[] readBytes() throws LCException, IOException;

    public abstract byte[] tryReadBytes();

    public static abstract class ProgressCallback {
        /**
         * Starts at 0, so a first report of 0 is dropped: reports of 10, 10, 5 and 20 reach
         * onProgress only for 10 and 20.
         */
        private Integer lastProgress = 0;

        public abstract boolean onProgress(int percentDone);


        // Only forwards progress that is larger than the last reported value
        boolean reportProgress(Integer progress) {
            boolean toContinue = true;
            if (progress > lastProgress) {
                lastProgress = progress;
                toContinue = onProgress(progress);
            }
            return toContinue;
        }
    }


    /**
     * A null callback counts as a request to continue.
     */
    public boolean notifyProgress(ProgressCallback progressCallback, int progress) {
        return progressCallback == null || progressCallback.reportProgress(progress);
    }
}
