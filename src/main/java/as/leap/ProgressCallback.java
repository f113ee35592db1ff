package as.leap;

import as.leap.exception.LCException;

/**
 * Reports only progress that is higher than anything reported before. Repeated or lower values are
 * dropped, and so is the exception.
 */
public abstract class ProgressCallback extends LCCallback<Integer> {

    private Integer mMaxProgressSoFar;

    public ProgressCallback() {
        // Because the maximum starts at 0, a report of 0 never reaches done.
        mMaxProgressSoFar = 0;
    }

    /**
     * override this function with your desired callback.
     *
     * @param percentDone Progress completed so far.
     */
    public abstract void done(int percentDone);

    @Override
    public final void internalDone(Integer percentDone, LCException ex) {
        if (percentDone > mMaxProgressSoFar) {
            mMaxProgressSoFar = percentDone;
            done(percentDone);
        }
    }

}
