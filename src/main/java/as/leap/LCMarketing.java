/*
 * Static facade for in-app marketing campaigns. init builds a handler on the main looper, the two
 * DAOs over one database helper and a queue of pending messages, starts a thread that waits for
 * the ready flag, then starts an asynchronous campaign fetch. The fetch callback restores stored
 * per-campaign state, rolls visibility, picks a creative, marks each campaign valid or not,
 * persists the list and sets ready. Triggers arriving before ready are queued and drained in
 * order; after that they go straight to the handler. init must run before any method that touches
 * the handler or the DAOs.
 */
package as.leap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;

import as.leap.exception.LCException;
import as.leap.internal.marketing.Campaign;
import as.leap.internal.marketing.CampaignDao;
import as.leap.internal.marketing.CampaignEntity;
import as.leap.internal.marketing.Creative;
import as.leap.internal.marketing.EventDao;
import as.leap.internal.marketing.EventEntity;
import as.leap.internal.marketing.MarketingDbHelper;
import as.leap.internal.marketing.TestMessageListActivity;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;

import unnamed.MarketingCommand;
import unnamed.MarketingHandler;

/**
 * LeapCloud Marketing 家族
 *
 */
public final class LCMarketing {

    private static final String logTag = LCMarketing.class.getName();
    public static final int EVENT_TYPE_CLICK = 0;
    public static final int EVENT_TYPE_IMPRESSION = 2;
    private static MarketingHandler handler;
    private static CampaignDao campaignDao;
    private static EventDao eventDao;
    private static List<Campaign> campaignList;
    /**
     * Volatile because the fetch callback writes it while the drain thread and trigger callers
     * read it on other threads.
     */
    private static volatile boolean ready = false;
    /**
     * A plain LinkedList, so offers and polls happen only while holding the LCMarketing class
     * lock, as the synchronized triggers and the drain block do.
     */
    private static Queue<Message> pendingMessages;

    public enum InAppMessageDismissButtonLocation {
        LEFT,
        RIGHT;
    }

    private LCMarketing() {
    }

    static void init(Context context) {
        // Bound to the main looper, so the handler's own processing of delivered messages runs on
        // the UI thread whatever thread triggered them.
        handler = new MarketingHandler(Looper.getMainLooper());
        MarketingDbHelper dbHelper = new MarketingDbHelper(context);
        campaignDao = new CampaignDao(context, dbHelper);
        eventDao = new EventDao(context, dbHelper);
        // Reset before the drain thread starts, so a second init queues again until its own fetch
        // completes.
        ready = false;
        pendingMessages = new LinkedList<Message>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls once a second rather than waiting on a signal; an interrupt is swallowed
                // and the loop simply checks again.
                while (!ready) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                    }
                }
                // Under the lock of the trigger methods, so none queues a message after this drain.
                synchronized (LCMarketing.class) {
                    while (!pendingMessages.isEmpty()) {
                        Message msg = pendingMessages.poll();
                        if (msg != null) {
                            handler.deliver(msg);
                        }
                    }
                }
            }
        }).start();

        // Started last, after the queue and DAOs exist, since its callback reads campaignDao and
        // releases the drain thread.
        fetchCampaigns();
    }

    /**
     * Builds a message with what 1001 carrying the event name, then delivers it at once if ready
     * or queues it for the drain thread otherwise.
     */
    static synchronized void triggerEvent(String eventName) {
        LCLog.i(logTag, "trigger event " + eventName);
        Message msg = Message.obtain(handler);
        msg.obj = eventName;
        msg.what = 1001;
        if (ready) {
            handler.deliver(msg);
        } else {
            pendingMessages.offer(msg);
        }
    }

    /**
     * Triggers the session start event.
     */
    public static synchronized void triggerSessionStart() {
        // Same path as triggerEvent with the fixed event name "Session Start".
        LCLog.i(logTag, "trigger session start");
        Message msg = Message.obtain(handler);
        msg.obj = "Session Start";
        msg.what = 1001;
        if (ready) {
            handler.deliver(msg);
        } else {
            pendingMessages.offer(msg);
        }
    }

    private static long getLastSyncTime() {
        return 0;
    }

    private static void setLastSyncTime(long time) {
    }

    static void fetchCampaigns() {
        LCLog.internal.log(logTag, "fetchNewCampaignList");
        // Results arrive through the FindCallback; the calling thread returns immediately.
        new MarketingCommand(Command.Operation.CAMPAIGN_LIST, getLastSyncTime()).submitAsync(new FindCallback<Campaign>() {
            @Override
            public void done(List<Campaign> list, LCException e) {
                if (null != e) {
                    LCLog.e(logTag, e);
                    // Ready is set on failure too, so queued triggers are still released even
                    // though campaignList stays as it was.
                    ready = true;
                    return;
                }

                LCLog.i(logTag, "complete fetch new campaigns list");
                // Mutates the fetched Campaign objects in place, so it must run before the list is
                // wrapped, stored and persisted.
                refreshCampaigns(list);
                campaignList = setCampaigns(Collections.unmodifiableList(list));

                campaignDao.insertOrUpdate(getCampaignList());
                // Set only after the list is stored and written through the DAO, which releases
                // the waiting drain thread.
                ready = true;
            }
        });
    }

    /**
     * Get marketing campaign list. If campaign list never fetched, the return is null.
     *
     * @return marketing campign list
     */
    public static List<Campaign> getCampaigns() {
        return campaignList;
    }

    private static void processCampaigns(List<Campaign> newCampaignList) {
        // Stored rows hold the previously rolled visibility, percent, chosen creative and row id;
        // merging them first keeps a user's roll stable across fetches.
        List<CampaignEntity> campaignEntityList = campaignDao.findAll(newCampaignList);
        applyStoredEntities(newCampaignList, campaignEntityList);

        Random random = new Random();
        // Tracks the newest updatedAt in milliseconds over campaigns that have one; stays 0 if
        // none do.
        long lastUseUpdateTime = 0;
        for (Campaign campaign : newCampaignList) {

            assignVisibility(campaign);
            assignTargetCreative(random, campaign);
            // A campaign is valid only when the current time is within its start and end, its
            // visibility is 1 and a target creative was assigned.
            if (isCampaignActive(campaign) && campaign.getVisibility() == 1 && campaign.hasTargetCreative()) {
                campaign.setIsValid(true);
            } else {
                campaign.setIsValid(false);
            }
            if (null != campaign.getUpdatedAt()) {
                long campaignUpdateTime = campaign.getUpdatedAt().getTime();
                if (lastUseUpdateTime < campaignUpdateTime) {
                    lastUseUpdateTime = campaignUpdateTime;
                }
            }
        }
        setLastSyncTime(lastUseUpdateTime);
    }

    /**
     * Keeps a stored or server-chosen creative only if its id is still in the creative list;
     * otherwise a random one replaces it.
     */
    private static void assignTargetCreative(Random random, Campaign campaign) {
        if (!campaign.hasTargetCreative()) { // Use random
            pickRandomCreative(random, campaign);
        } else { // Check if selected target creative is in creative list.
            String targetCreativeId = campaign.getTargetCreativeId();
            if (campaign.hasCreativeList()) { // check created creative in list
                boolean hasTargetCreative = false;
                for (Creative creative : campaign.getCreativeList()) {
                    if (creative.getObjectId().equals(targetCreativeId)) {
                        hasTargetCreative = true;
                        break;
                    }
                }
                if (!hasTargetCreative) {
                    pickRandomCreative(random, campaign);
                }
            } else { // should not be here
                // With no creative list the target is cleared, so isValid will come out false for
                // this campaign.
                campaign.setTargetCreative(null);
            }
        }
    }

    private static void pickRandomCreative(Random random, Campaign campaign) {
        if (campaign.hasCreativeList()) {
            // Uniform choice; for a list of 3 the index is 0, 1 or 2 with equal odds.
            int randomCreativeIndex = random.nextInt(campaign.getCreativeList().size());
            campaign.setTargetCreative(campaign.getCreativeList().get(randomCreativeIndex));
            LCLog.i(logTag, "make random target creative: " + randomCreativeIndex);
        }
    }

    /**
     * Visibility 0 means no roll yet; 1 is shown and 2 is not shown, and a stored nonzero value is
     * never rerolled.
     */
    private static void assignVisibility(Campaign campaign) {
        if (campaign.getVisibility() == 0) { //has no stored visibity
            Random randomTrigger = new Random();
            int percent = randomTrigger.nextInt(100);
            campaign.setPercent(percent);
            // percent is 0 to 99, so with targetPer 30 a roll of 29 gives visibility 1 and 30
            // gives 2; targetPer 0 never shows and 100 always does.
            if (percent < campaign.getTargetPer()) { //triggered
                campaign.setVisibility(1);
            } else {  //Not triggered.
                campaign.setVisibility(2);
            }
        }
    }

    private static boolean isCampaignActive(Campaign campaign) {
        long currentTime = new Date().getTime();
        return campaign.isDuringStartAndEnd(currentTime);
    }

    /**
     * Matches by objectId; the first campaign with that id gets the stored state, and stored rows
     * with no match are ignored.
     */
    private static void applyStoredEntities(List<Campaign> campaignList, List<CampaignEntity> campaignEntityList) {
        for (CampaignEntity campaignEntity : campaignEntityList) {
            for (Campaign cam : campaignList) {
                if (campaignEntity.getObjectId().equals(cam.getObjectId())) {
                    restoreCampaignState(campaignEntity, cam);
                    break;
                }
            }
        }
    }

    private static void restoreCampaignState(CampaignEntity campaignEntity, Campaign cam) {
        // A stored creative id that no longer exists in the list leaves the target unchanged.
        if (null != campaignEntity.getCreativeId() && cam.hasCreativeList()) {
            List<Creative> creativeList = cam.getCreativeList();
            String creativeId = campaignEntity.getCreativeId();
            for (Creative creative : creativeList) {
                if (creative.getObjectId().equals(creativeId)) {
                    cam.setTargetCreative(creative);
                    break;
                }
            }
        }
        // Zero means the row never recorded a roll, so the campaign keeps its current value and
        // assignVisibility will roll it.
        if (campaignEntity.getVisibility() != 0) {
            cam.setVisibility(campaignEntity.getVisibility());
        }
        // Percent and row id are copied unconditionally, so the DAO can update the existing row
        // instead of inserting.
        cam.setPercent(campaignEntity.getPercent());
        cam.setId(campaignEntity.getId());
    }

    /**
     * Sets the image displayed on the In-App message's dismiss button.
     *
     * @param resources         The application Resources object, as returned by {@link android.content.Context#getResources()}
     * @param drawableResource  Drawable resource to display
     * <p/>
     * The drawable will be scaled to be no more than 40dp in height or width.
     */
    public static void setInAppMessageDismissButtonImage(Resources resources, int drawableResource) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoded as ARGB_8888 so transparent areas of the drawable are preserved.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap dismissBitmap = BitmapFactory.decodeResource(resources, drawableResource, options);

        // A resource that fails to decode clears the close icon rather than keeping an older one.
        if (null == dismissBitmap) {
            MarketingDialogFragment.setCloseIcon(null);
        } else {
            // Converts 40dp to pixels, e.g. 80.0 on a display with density 2.0.
            final float maxDimension = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0f, resources.getDisplayMetrics());
            Bitmap scaledImage = scaleBitmap(dismissBitmap, maxDimension);

            // scaleBitmap returns the same instance when no scaling was needed; only a replaced
            // original is recycled, as nothing else references it.
            if (scaledImage != dismissBitmap) {
                dismissBitmap.recycle();
                dismissBitmap = null;
            }

            MarketingDialogFragment.setCloseIcon(scaledImage);
        }
    }

    /**
     * Sets the image displayed on the In-App message's dismiss button.
     *
     * @param dismissBitmap  The Bitmap to display
     * <p/>
     * The bitmap will be scaled to be no more than 40dp in height or width.
     */
    public static void setInAppMessageDismissButtonImage(Bitmap dismissBitmap) {

        if (null == dismissBitmap) {
            dismissBitmap  = null;
        } else {
            // Requires the SDK to be initialized, since density comes from the application
            // context.
            Resources resources = LeapCloud.getApplicationContext().getResources();
            final float maxDimension = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0f, resources.getDisplayMetrics());
            Bitmap scaledImage = scaleBitmap(dismissBitmap, maxDimension);

            // An unscaled bitmap is copied into a new immutable ARGB_8888 bitmap, so the icon does
            // not share the caller's instance.
            if (scaledImage == dismissBitmap) {
                dismissBitmap = dismissBitmap.copy(Bitmap.Config.ARGB_8888, false);
            } else {
                dismissBitmap = scaledImage;
            }
        }

        MarketingDialogFragment.setCloseIcon(dismissBitmap);
    }

    
    /**
     * Sets the corner of the In-App message in which the dismiss button is placed.
     */
    public static void setInAppDismissButtonLocation(InAppMessageDismissButtonLocation dismissButtonLocation) {
        MarketingDialogFragment.setDismissButtonLocation(dismissButtonLocation);
    }

    /**
     * Fits the longer side to maxDimension keeping the aspect ratio, rounding the other side to
     * nearest; smaller images are returned as is.
     */
    private static Bitmap scaleBitmap(Bitmap originalBitmap, float maxDimension) {

        final int maxOriginalDimension = Math.max(originalBitmap.getWidth(), originalBitmap.getHeight());
        final float aspectRatio = (float) originalBitmap.getWidth() / originalBitmap.getHeight();

        Bitmap scaledImage;
        if (maxOriginalDimension > maxDimension) {
            if (originalBitmap.getWidth() >= originalBitmap.getHeight()) {
                // Landscape or square: 120x60 with maxDimension 80 has ratio 2.0, giving 80 by
                // (int)(40 + 0.5) = 40.
                scaledImage = Bitmap.createScaledBitmap(originalBitmap, (int) (maxDimension), (int) (maxDimension / aspectRatio + 0.5f), true);
            } else {
                // Portrait: 60x120 with maxDimension 80 has ratio 0.5, giving (int)(40 + 0.5) = 40
                // by 80.
                scaledImage = Bitmap.createScaledBitmap(originalBitmap, (int) (maxDimension * aspectRatio + 0.5f), (int) (maxDimension), true);
            }
        } else {
            scaledImage = originalBitmap;
        }

        return scaledImage;
    }

    /**
     * Delivers directly to the handler without checking ready or using the pending queue.
     */
    static void sendMessage(MarketingMessage campaign, int what) {
        Message msg = handler.obtainMessage();
        msg.what = what;
        msg.obj = campaign;
        handler.deliver(msg);
    }
    
    /**
     * Shows In-App messages in the given activity.
     */
    public static void setInAppMessageDisplayActivity(@NonNull FragmentActivity activity) {
        // The annotation is not enforced at runtime, so null is rejected explicitly here.
        if (activity == null) {
            throw new IllegalArgumentException("activity cannot be null");
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        // The handler shows messages through this fragment manager;
        // clearInAppMessageDisplayActivity sets it back to null.
        handler.setFragmentManager(fragmentManager);
    }

    public static void dismissCurrentInAppMessage() {
        handler.dismissCurrentMessage();
    }

    public static void clearInAppMessageDisplayActivity() {
        handler.setFragmentManager(null);
    }

    static void showMessage(MarketingMessage marketingMessage) {
        handler.showMessage(marketingMessage);
    }

    static void clearTestData() {
        campaignDao.clearForTest();
        eventDao.clearForTest();
    }

    public static EventEntity findEvent(String eventName) {
        return eventDao.find(eventName);
    }

    public static void saveEvent(EventEntity eventEntiy) {
        eventDao.insertOrUpdate(eventEntiy);
    }

    static String getHandlerState() {
        return handler.getState();
    }

    /**
     * 打开测试模式.
     *
     * @param activity 起始上下文
     */
    public static void openTestMode(Activity activity) {
        // Explicit intent for the activity listing test messages, started from the given activity.
        Intent intent = new Intent();
        intent.setClass(activity, TestMessageListActivity.class);
        activity.startActivity(intent);
    }

    /*
      * Getter & Setter
      */

    public static boolean isReady() {
        return ready;
    }

    public static Queue getPendingMessages() {
        return pendingMessages;
    }

    public static MarketingHandler getHandler() {
        return handler;
    }

    public static String getLogTag() {
        return logTag;
    }

    /**
     * Setting true here does not drain the queue itself; the init thread notices on its next
     * one-second poll.
     */
    public static boolean setReady(boolean value) {
        ready = value;
        return value;
    }

    /**
     * Runs the same processing as a fetch: restore stored state, roll visibility, pick creatives
     * and set validity in place.
     */
    public static void refreshCampaigns(List newCampaignList) {
        processCampaigns(newCampaignList);
    }

    /**
     * Replaces the list returned by getCampaigns and getCampaignList without processing or
     * persisting it.
     */
    public static List setCampaigns(List campaigns) {
        campaignList = campaigns;
        return campaigns;
    }

    public static List getCampaignList() {
        return campaignList;
    }

    public static CampaignDao getCampaignDao() {
        return campaignDao;
    }
}
