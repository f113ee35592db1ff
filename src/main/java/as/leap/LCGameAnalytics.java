/*
 * Records game analytics events (missions, items, payments and rewards) against the current
 * analytics session. Every public method first reaches checkSessionStarted, which throws when
 * LCAnalytics has no session id. It then asks MissionEvents, ItemEvents, Payment or RewardEvents
 * to build a JSON record, passes it to GameAnalyticsEvent or PaymentEvent, and calls flush on the
 * CoreManager. Pause and resume only update MissionEvents and neither queue nor flush anything.
 * The session id and platform source are read fresh on each call through two private helpers.
 */
package as.leap;

import org.json.JSONObject;

import unnamed.ItemEvents;
import unnamed.MissionEvents;
import unnamed.RewardEvents;

/**
 * 游戏分析工具，用于分析游戏中的数据。
 *     <strong>注意事项：</strong>
 * <ul>
 *     <li>此工具必须在开始会话之后使用。</li>
 * </ul>
 * <p/>
 * <strong>目前支持的游戏数据分析功能：</strong>
 * <ul>
 *     <li>关卡（ 记录关卡的开始与完成等事件 ）</li>
 *     <li>道具（ 记录可以购买的与系统赠送的道具数据 ）</li>
 *     <li>支付（ 记录支付过程中的各种事件数据 ）</li>
 * </ul>
 */
public class LCGameAnalytics {

    /**
     * 通过这个方法来开始一个任务级
     *
     * @param missionId 游戏内的关卡Id
     */
    public static void onMissionBegin(String missionId) {
        // Delegates with a null parent mission id.
        onMissionBegin(missionId, null);
    }

    /**
     * 通过这个方法来开始一个任务级
     *
     * @param missionId      游戏内的关卡Id
     * @param parentMissionId 当前任务上层的任务id
     */
    public static void onMissionBegin(String missionId, String parentMissionId) {
        // The check runs before any record is built, so nothing is queued or flushed without a
        // session.
        checkSessionStarted();

        // The session id is passed in here, while complete and fail take only the mission id.
        JSONObject mission = MissionEvents.begin(missionId, parentMissionId, getSessionId());
        // A null record from MissionEvents means there is nothing to store, so the method returns
        // without adding or flushing.
        if (mission == null) {
            return;
        }

        GameAnalyticsEvent.addMission(mission);

        // Flushing right after adding hands the new mission record to the CoreManager on this same
        // call instead of leaving it queued.
        CoreManager coreManager = LeapCloud.getCoreManager();
        coreManager.flush();
    }

    /**
     * 通过这个方法来完成一个任务级
     *
     * @param missionId 游戏内的关卡Id
     */
    public static void onMissionComplete(String missionId) {
        checkSessionStarted();

        // Only the mission id is passed; the session is checked above but not attached here.
        JSONObject mission = MissionEvents.complete(missionId);
        if (mission == null) {
            return;
        }

        GameAnalyticsEvent.addMission(mission);

        CoreManager coreManager = LeapCloud.getCoreManager();
        coreManager.flush();
    }

    /**
     * 通过这个方法来标记一个任务的失败
     *
     * @param missionId 游戏内的关卡Id
     * @param reason    失败的原因
     */
    public static void onMissionFailed(String missionId, String reason) {
        checkSessionStarted();

        // The failure reason goes into the record built by MissionEvents, and a null record again
        // skips both the add and the flush.
        JSONObject mission = MissionEvents.fail(missionId, reason);
        if (mission == null) {
            return;
        }
        GameAnalyticsEvent.addMission(mission);

        CoreManager coreManager = LeapCloud.getCoreManager();
        coreManager.flush();
    }
    /**
     * 通过这个方法来暂停一个任务
     *
     * @param missionId 游戏内的关卡Id
     */
    public static void onMissionPause(String missionId) {
        checkSessionStarted();
        // Pause changes only MissionEvents' own state; no record is added and no flush happens.
        MissionEvents.pause(missionId);
    }
    /**
     * 通过这个方法来恢复一个暂停的任务
     *
     * @param missionId 游戏内的关卡Id
     */
    public static void onMissionResume(String missionId) {
        checkSessionStarted();
        // Like pause, resume produces no record and no flush.
        MissionEvents.resume(missionId);
    }



    /**
     * 调用这个方法来分析购买的道具
     *
     * @param itemId      道具Id
     * @param itemType    道具的类型
     * @param itemCount   道具数量
     * @param virtualCash 购买道具数量是用的虚拟货币的数量
     */
    public static void onItemPurchase(String itemId, String itemType, int itemCount,
                                      long virtualCash) {
        checkSessionStarted();

        // Item records get the session id and platform source, unlike mission complete and fail.
        JSONObject item = ItemEvents.purchase(itemId, itemType, itemCount, virtualCash,
                getSessionId(), getPlatformSource());
        if (item == null) {
            return;
        }
        GameAnalyticsEvent.addItem(item);

        CoreManager coreManager = LeapCloud.getCoreManager();
        coreManager.flush();
    }

    /**
     * 调用这个方法来记录使用的道具
     *
     * @param itemId    道具Id
     * @param itemCount 道具数量
     */
    public static void onItemUse(String itemId, int itemCount) {
        checkSessionStarted();

        // The item type is passed as null because this method takes none.
        JSONObject item = ItemEvents.use(itemId, null, itemCount, getSessionId(), getPlatformSource());
        if (item == null) {
            return;
        }
        GameAnalyticsEvent.addItem(item);

        CoreManager coreManager = LeapCloud.getCoreManager();
        coreManager.flush();
    }

    /**
     * 调用这个方法来记录获得的道具
     *
     * @param itemId    道具Id
     * @param itemType  道具类型
     * @param itemCount 道具数量
     * @param receiveWay 道具获取的方式
     */
    public static void onItemSystemReward(String itemId, String itemType, int itemCount, String receiveWay) {
        checkSessionStarted();

        JSONObject item = ItemEvents.systemReward(itemId, itemType, itemCount, receiveWay,
                getSessionId(), getPlatformSource());
        if (item == null) {
            return;
        }
        GameAnalyticsEvent.addItem(item);

        CoreManager coreManager = LeapCloud.getCoreManager();
        coreManager.flush();
    }
    /**
     * 调用这个方法来记录支付请求。
     *
     * @param transaction 用于付款的 {@link LCIapTransaction}
     */
    public static void onChargeRequest(LCIapTransaction transaction) {
        checkSessionStarted();

        // Built from the transaction's fields plus the current session id and platform source, so
        // the transaction should have its order id, price and pay source set before this call.
        Payment payment =
                Payment.newRequest(transaction.getOrderId(),
                        transaction.getProductId(), transaction
                        .getType(), transaction.getTitle(),
                        transaction.getDescription(), transaction
                        .getPriceAmount(),
                        transaction.getPriceCurrency(),
                        getSessionId(), transaction.getPaySource(),
                        true, transaction.getVirtualCurrencyAmount(),
                        getPlatformSource());

        // Payment records go to PaymentEvent's cache as JSON, not to GameAnalyticsEvent like
        // missions, items and rewards.
        PaymentEvent.cacheObject(payment.toJson());

        CoreManager coreManager = LeapCloud.getCoreManager();
        coreManager.flush();
    }

    /**
     * 调用这个方法来记录成功支付。
     *
     * @param transaction 用于付款的 {@link LCIapTransaction}
     */
    public static void onChargeSuccess(LCIapTransaction transaction) {
        checkSessionStarted();

        Payment payment =
                Payment.newSuccess(transaction.getOrderId(),
                        transaction.getProductId(), transaction.getType(),
                        transaction.getTitle(), transaction.getDescription()
                        , transaction.getPriceAmount(),
                        transaction.getPriceCurrency(),
                        getSessionId(), transaction.getPaySource(),
                        true, transaction.getVirtualCurrencyAmount(),
                        getPlatformSource());

        PaymentEvent.cacheObject(payment.toJson());

        CoreManager coreManager = LeapCloud.getCoreManager();
        coreManager.flush();
    }

    /**
     * 调用这个方法来记录失败支付。
     *
     * @param transaction 用于付款的 {@link LCIapTransaction}
     */
    public static void onChargeFailed(LCIapTransaction transaction) {
        checkSessionStarted();

        // This changes the caller's transaction object, and the flag stays true after the call
        // returns.
        transaction.setVirtualCurrency(true);

        Payment payment =
                Payment.newError(transaction.getOrderId(),
                        transaction.getProductId(), transaction.getType(),
                        transaction.getTitle(), transaction.getDescription()
                        , transaction.getPriceAmount(),
                        transaction.getPriceCurrency(),
                        getSessionId(), transaction.getPaySource(),
                        true, transaction.getVirtualCurrencyAmount(),
                        getPlatformSource());

        PaymentEvent.cacheObject(payment.toJson());

        CoreManager coreManager = LeapCloud.getCoreManager();
        coreManager.flush();
    }

    /**
     * 调用这个方法来记录玩家取消支付的情况。
     *
     * @param transaction  {@link LCIapTransaction}
     */
    public static void onChargeCancel(LCIapTransaction transaction) {
        checkSessionStarted();

        // The flag is set before isVirtualCurrency is read below, so this Payment always receives
        // true for it.
        transaction.setVirtualCurrency(true);

        Payment payment =
                Payment.newCanceled(transaction.getOrderId(),
                        transaction.getProductId(), transaction.getType(),
                        transaction.getTitle(), transaction.getDescription()
                        , transaction.getPriceAmount(),
                        transaction.getPriceCurrency(),
                        getSessionId(), transaction.getPaySource(),
                        transaction.isVirtualCurrency(),
                        transaction.getVirtualCurrencyAmount(),
                        getPlatformSource());

        PaymentEvent.cacheObject(payment.toJson());

        CoreManager coreManager = LeapCloud.getCoreManager();
        coreManager.flush();
    }

    /**
     * 当完成一次交易后，有时候可以得到一些游戏内部的奖励，用这个方法来记录奖励的来源。
     */
    public static void onChargeSystemReward(LCIapTransaction transaction, String rewardTypeInfo) {
        checkSessionStarted();
        // The reward record uses the transaction's order, product, title, pay source, price and
        // virtual amount, plus rewardTypeInfo, and goes straight to addReward.
        GameAnalyticsEvent.addReward(RewardEvents.create(transaction.getOrderId(), transaction.getProductId(),
                transaction.getTitle(), transaction.getPaySource(), transaction.getPriceAmount(),
                transaction.getPriceCurrency(), transaction.getVirtualCurrencyAmount(), getSessionId(),
                getPlatformSource(), rewardTypeInfo));

        CoreManager coreManager = LeapCloud.getCoreManager();
        coreManager.flush();
    }

    private static String getSessionId() {
        // A null id here means no session has started, which checkSessionStarted treats as an
        // error.
        return LCAnalytics.getSessionId();
    }

    private static String getPlatformSource() {
        // The platform source comes from MissionEvents even for item, payment and reward records.
        return MissionEvents.getPlatformSource();
    }

    private static void checkSessionStarted() {
        // An unchecked IllegalStateException stops the call before any record is built.
        if (getSessionId() == null) {
            throw new IllegalStateException(
                    "Please start session first before use game analytics.");
        }
    }
}
