package as.leap;

/**
 * A reward, as RewardCallback hands it on.
 */
public class LCReward {
}
