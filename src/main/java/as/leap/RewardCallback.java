/*
 * Passes the reward and the exception straight to done; internalDone is final, so subclasses
 * implement done.
 */
package as.leap;

import as.leap.exception.LCException;

public abstract class RewardCallback extends LCCallback<LCReward> {
    public abstract void done(LCReward reward, LCException e);

    @Override
    public final void internalDone(LCReward reward, LCException e) {
        done(reward, e);
    }
}
