/*
 * Messages enter through deliver and are sorted by what in handleMessage: a trigger goes through
 * the campaign lookup, createMessage, show and display, while clicks and impressions go to
 * saveStat. show downloads a message's HTML on a new thread and posts display back to this
 * handler, so the fragment work after a download runs on its looper. Nothing is shown until
 * setFragmentManager has given a manager. The dialog on screen and the campaign id it shows are
 * kept as state, and each display dismisses the dialog before it.
 */
package unnamed;

import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentManager;

import as.leap.LCInstallation;
import as.leap.LCLog;
import as.leap.LCMarketing;
import as.leap.LeapCloud;
import as.leap.MarketingDialogFragment;
import as.leap.MarketingEvent;
import as.leap.MarketingMessage;
import as.leap.exception.LCException;
import as.leap.exception.LCExceptionHandler;
import as.leap.internal.marketing.Campaign;
import as.leap.internal.marketing.Creative;
import as.leap.internal.marketing.EventEntity;
import as.leap.utils.FileHandle;
import as.leap.utils.FileHandles;
import as.leap.utils.Source;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles LCMarketing's messages on the main looper. A trigger (1001) shows the message of the
 * first valid campaign that targets the event; a click (0) or an impression (2) becomes a stat
 * record in the marketing cache, which is then flushed.
 */
public class MarketingHandler extends Handler {
    private static final String TAG = MarketingHandler.class.getName();
    /**
     * The what of a message whose obj is an event name to look up a campaign for.
     */
    private static final int TRIGGER = 1001;

    /**
     * Null until setFragmentManager is called; while null, trigger and display only log.
     */
    private FragmentManager fragmentManager;
    /**
     * The dialog on screen, if any; set by display and cleared by dismissCurrentMessage.
     */
    private MarketingDialogFragment currentFragment;
    /**
     * The campaign id of the last message shown.
     */
    private String state;

    public MarketingHandler(Looper looper) {
        super(looper);
    }

    /**
     * Safe from any thread: the message is handled on this handler's looper.
     */
    public void deliver(Message msg) {
        sendMessage(msg);
    }

    @Override
    public void handleMessage(Message msg) {
        // obj must be a String for a trigger and a MarketingMessage for a click or an impression,
        // or the cast fails.
        switch (msg.what) {
            case TRIGGER:
                trigger((String) msg.obj);
                break;
            case LCMarketing.EVENT_TYPE_CLICK:
            case LCMarketing.EVENT_TYPE_IMPRESSION:
                saveStat((MarketingMessage) msg.obj, msg.what);
                break;
            // Other what values get Handler's default handling, which does nothing.
            default:
                super.handleMessage(msg);
        }
    }

    private void trigger(String eventName) {
        List<Campaign> campaigns = LCMarketing.getCampaigns();
        // Checking fragmentManager here skips building a message and downloading its HTML when
        // there is nowhere to show it.
        if (campaigns == null || fragmentManager == null) {
            LCLog.d(TAG, "no campaign or no display activity for " + eventName);
            return;
        }
        // Campaigns are tried in list order and only the first valid match is shown.
        for (Campaign campaign : campaigns) {
            if (campaign.isValid() && campaign.matchesEvent(eventName)) {
                show(eventName, createMessage(campaign));
                return;
            }
        }
    }

    /**
     * Builds the message of the campaign's target creative, with the tablet size and url on a
     * large screen and the phone ones otherwise.
     */
    public static MarketingMessage createMessage(Campaign campaign) {
        Creative creative = campaign.getTargetCreative();
        // The mask keeps only the size bucket, whose constants rise small 1, normal 2, large 3,
        // xlarge 4; so an xlarge screen (4 >= 3) also gets the tablet values.
        int screenSize = LeapCloud.getApplicationContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        boolean tablet = screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        MarketingMessage message = new MarketingMessage();
        message.setCampaignId(campaign.getObjectId());
        message.setFromCampaign(campaign);
        message.setLocation(creative.getPosition());
        message.setWidth(tablet ? creative.getTabletWidth() : creative.getPhoneWidth());
        message.setHeight(tablet ? creative.getTabletHeight() : creative.getPhoneHeight());
        message.setUrl(tablet ? creative.getTabletUrl() : creative.getPhoneUrl());
        return message;
    }

    public void showMessage(MarketingMessage message) {
        show(null, message);
    }

    /**
     * Fetches the message's HTML from its url into a file on a thread of its own, then shows the
     * dialog on this looper. A message that already has an HTML file is shown at once.
     */
    private void show(final String eventName, final MarketingMessage message) {
        // A message that was displayed before already has its path, so showing it again skips the
        // download.
        if (message.getHtmlPath() != null) {
            display(eventName, message);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The file is named by campaign id, so a later download for the same campaign
                // writes over it.
                FileHandle html = FileHandles.absolute(LeapCloud.getCacheDir("MarketingHtml"),
                        message.getCampaignId() + ".html");
                // On a failed download the error is logged, nothing is shown and htmlPath stays
                // null, so the next show downloads again.
                try {
                    Source.fromURL(message.getUrl()).transferTo(html.getOutputStream(), null);
                } catch (LCException e) {
                    LCLog.e(TAG, e);
                    return;
                } catch (IOException e) {
                    LCLog.e(TAG, e);
                    return;
                }
                // Set on the worker thread before post, so the posted display reads the path.
                message.setHtmlPath(html.getFile().getAbsolutePath());
                // post moves display onto this handler's looper, where fragment and state fields
                // are touched.
                post(new Runnable() {
                    @Override
                    public void run() {
                        display(eventName, message);
                    }
                });
            }
        }).start();
    }

    private void display(String eventName, MarketingMessage message) {
        if (fragmentManager == null) {
            LCLog.d(TAG, "no display activity for " + message);
            return;
        }
        // Dismissing first means only one dialog is tracked; without it the old fragment would be
        // dropped from currentFragment and could not be dismissed later.
        dismissCurrentMessage();
        currentFragment = MarketingDialogFragment.newInstance(message);
        // commitAllowingStateLoss lets the commit go through even after the activity has saved its
        // state, at the cost of the dialog not being restored with that state.
        fragmentManager.beginTransaction().add(currentFragment, MarketingDialogFragment.TAG).commitAllowingStateLoss();
        state = message.getCampaignId();
        // Only a display started by a trigger saves an event; showMessage passes null and saves
        // none.
        if (eventName != null) {
            LCMarketing.saveEvent(EventEntity.create(0, eventName, message.getCampaignId()));
        }
    }

    private void saveStat(MarketingMessage message, int type) {
        JSONObject stat = new JSONObject();
        try {
            stat.put("campaignId", message.getCampaignId());
            // The message must carry its campaign; messages built by createMessage always do.
            stat.put("creativeId", message.getFromCampaign().getTargetCreativeId());
            stat.put("installId", LCInstallation.getCurrentInstallationId());
            stat.put("type", type);
            stat.put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            throw LCExceptionHandler.encodeJsonError("stat", e);
        }
        // The stat is saved to the marketing cache before the flush is asked for, so the flush can
        // include it.
        MarketingEvent.saveMarketingStat(stat);
        LeapCloud.getCoreManager().flush();
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void dismissCurrentMessage() {
        if (currentFragment != null) {
            currentFragment.dismissCampaign();
            currentFragment = null;
        }
    }

    /**
     * The campaign id of the last displayed message; dismissCurrentMessage does not clear it, so
     * it can name a dialog no longer shown.
     */
    public String getState() {
        return state;
    }
}
