/*
 * Checks in-app marketing end to end against a stub backend. Each test puts campaigns and their
 * pages into the static MarketingApi maps, then starts the SDK with marketing enabled. An
 * analytics event then makes the SDK show a MarketingDialogFragment in the registered display
 * activity. Stats for impressions and clicks land in the backend's "marketing/stat" records. The
 * stub maps and stat records are shared statics, so they are emptied before every test and
 * marketing is switched off after it. The helpers chain as campaign, then startMarketing, then an
 * event, then awaitDialog; showCampaign runs that whole chain for campaign c1.
 */
package as.leap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import as.leap.internal.marketing.Campaign;
import as.leap.internal.marketing.CampaignDao;
import as.leap.internal.marketing.CampaignEntity;
import as.leap.internal.marketing.EventDao;
import as.leap.internal.marketing.EventEntity;
import as.leap.internal.marketing.MarketingDbHelper;
import as.leap.internal.marketing.TestMessageListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stub.MarketingApi;

public class MarketingTest extends BackendTest {

    /**
     * The page every creative serves unless a test gives another; assertions compare the
     * downloaded file and the WebView's loaded data against this exact string.
     */
    private static final String HTML = "<html><head></head><body>Sale!</body></html>";

    /**
     * The stub maps are static and outlive a test, so without this a campaign from an earlier test
     * would be fetched again and stat counts such as size() == 2 would start above zero.
     */
    @Before
    public void clearMarketing() {
        MarketingApi.campaigns.clear();
        MarketingApi.pages.clear();
        backend.records("marketing/stat").clear();
    }

    /**
     * Each test that needs marketing turns it back on, through startMarketing or
     * setMarketingEnabled(true), before it initializes.
     */
    @After
    public void stopMarketing() {
        LeapCloud.setMarketingEnabled(false);
    }

    // ---- jobs ----

    @Test
    public void fetchesCampaignsAndKeepsTheirDrawnStateAcrossRestarts() throws Exception {
        // The returned JSON is the same object held in MarketingApi.campaigns, so a later put on
        // it changes what the next fetch serves.
        JSONObject stubCampaign = campaign("c1", "purchase", 100, HTML, "cr1", "cr2");

        startMarketing();

        List<Campaign> campaigns = LCMarketing.getCampaigns();
        assertEquals(1, campaigns.size());
        Campaign first = campaigns.get(0);
        assertEquals("c1", first.getObjectId());
        // Visibility 1 means the draw showed the campaign; with targetPer 100 every draw does.
        assertEquals(1, first.getVisibility());
        assertTrue(first.isValid());
        List<CampaignEntity> rows = LCMarketing.getCampaignDao().findAll();
        assertEquals(1, rows.size());
        // The stored row keeps the creative picked for this campaign, which is what the second
        // start has to reuse.
        assertEquals(first.getTargetCreativeId(), rows.get(0).getCreativeId());

        // A new draw would now hide it; the stored draw keeps it shown, with its creative.
        stubCampaign.put("targetPer", 0);
        // The second start fetches again; only the stored draw can keep the campaign at visibility
        // 1 now.
        startMarketing();

        Campaign again = LCMarketing.getCampaigns().get(0);
        assertEquals(1, again.getVisibility());
        assertTrue(again.isValid());
        assertEquals(first.getTargetCreativeId(), again.getTargetCreativeId());
        assertEquals(first.getPercent(), again.getPercent());
        // Still one row, so the refetch updates the existing row instead of adding one, and the
        // new targetPer of 0 is written into it.
        rows = LCMarketing.getCampaignDao().findAll();
        assertEquals(1, rows.size());
        assertEquals(0, rows.get(0).getTargetPer());
    }

    @Test
    public void customEventShowsTheCreativeInTheDisplayActivity() throws Exception {
        campaign("c1", "purchase", 100, HTML, "cr1");
        startMarketing();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Messages are only shown while a display activity is set; the end of this test shows that
        // nothing appears once it is cleared.
        LCMarketing.setInAppMessageDisplayActivity(activity);

        LCAnalytics.onEvent("purchase", 0, null);

        // The dialog appears asynchronously after the event, so the test polls for it instead of
        // checking right away.
        MarketingDialogFragment fragment = awaitDialog(activity);
        MarketingMessage message = MarketingDialogFragment.getMessage(fragment);
        // Location "center" comes from the creative's position "CENTER", and 300 by 250 from its
        // size block, as built by campaign().
        assertEquals("center", message.getLocation());
        assertEquals(300, message.getWidth());
        assertEquals(250, message.getHeight());
        // The creative's page is downloaded to a local file at htmlPath, and its bytes must equal
        // what the stub served.
        assertEquals(HTML, new String(Files.readAllBytes(new File(message.getHtmlPath()).toPath()), StandardCharsets.UTF_8));
        assertTrue(fragment.getDialog().isShowing());
        assertEquals(HTML, shadowOf(webView(fragment)).getLastLoadDataWithBaseURL().data);

        // Dismissal is posted to the main thread, so the looper must be idled before the fragment
        // is gone.
        LCMarketing.dismissCurrentInAppMessage();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(MarketingDialogFragment.TAG));

        // With no display activity set, the same event must leave the fragment manager empty.
        LCMarketing.clearInAppMessageDisplayActivity();
        LCAnalytics.onEvent("purchase", 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(MarketingDialogFragment.TAG));
    }

    @Test
    public void firstLoadCountsAnImpressionAndATapAClick() throws Exception {
        MarketingDialogFragment fragment = showCampaign();
        WebView web = webView(fragment);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // The page finishes loading twice but counts once: only the first load is an impression.
        client.onPageFinished(web, null);
        client.onPageFinished(web, null);
        client.shouldOverrideUrlLoading(web, "las://click?target=las://close");

        List<JSONObject> stats = backend.records("marketing/stat");
        // Stats are sent in the background; two records are expected, one impression and one
        // click.
        waitUntil(() -> stats.size() == 2);
        Map<Integer, JSONObject> byType = new HashMap<>();
        for (JSONObject stat : stats) {
            byType.put(stat.getInt("type"), stat);
            assertEquals("c1", stat.getString("campaignId"));
            assertEquals("cr1", stat.getString("creativeId"));
            assertEquals(LCInstallation.getCurrentInstallationId(), stat.getString("installId"));
        }
        assertEquals(2, byType.size());
        assertTrue(byType.containsKey(LCMarketing.EVENT_TYPE_IMPRESSION));
        assertTrue(byType.containsKey(LCMarketing.EVENT_TYPE_CLICK));
        // Waiting until the stat cache is empty and then rechecking the size shows that flushing
        // the cache sends no duplicates.
        waitUntil(() -> cachedStats() == 0);
        assertEquals(2, stats.size());
    }

    @Test
    public void testModeListsTheCampaignsAndTapShowsOne() throws Exception {
        campaign("c1", "purchase", 100, HTML, "cr1");
        // targetPer 0 hides c2 in normal use, yet test mode still lists it and can show it.
        campaign("c2", "purchase", 0, "<html><body>Hidden</body></html>", "cr2");
        startMarketing();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        LCMarketing.openTestMode(host);

        // openTestMode launches the list activity through an intent, which Robolectric records
        // instead of starting.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(TestMessageListActivity.class.getName(), intent.getComponent().getClassName());
        TestMessageListActivity activity = Robolectric.buildActivity(TestMessageListActivity.class, intent).setup().get();
        // The ListView is the only content child the list activity adds.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, list.getAdapter().getCount());
        // The adapter's order isn't fixed, so the index of c2 is found first. For example, if item
        // 0 is c1, hidden becomes 1.
        int hidden = "c2".equals(((MarketingMessage) list.getAdapter().getItem(0)).getCampaignId()) ? 0 : 1;
        list.performItemClick(null, hidden, hidden);

        // In test mode the dialog is hosted by the list activity itself, not by a registered
        // display activity.
        MarketingDialogFragment fragment = awaitDialog(activity);
        assertEquals("c2", MarketingDialogFragment.getMessage(fragment).getCampaignId());
        assertEquals("<html><body>Hidden</body></html>", shadowOf(webView(fragment)).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void eventRecordKeepsTheCampaignTheEventLastShowed() throws Exception {
        showCampaign();
        // Showing a campaign for an event records which campaign it showed.
        assertEquals("c1", LCMarketing.findEvent("purchase").getCampaignId());

        // Saving a record for the same event name replaces the stored campaign; an event never
        // recorded gives null.
        LCMarketing.saveEvent(EventEntity.create(0, "purchase", "c9"));

        assertEquals("c9", LCMarketing.findEvent("purchase").getCampaignId());
        assertNull(LCMarketing.findEvent("other"));
    }

    // ---- rules and branches ----

    @Test
    public void onlyCampaignsInTimeDrawnShownAndWithACreativeAreValid() throws Exception {
        long now = System.currentTimeMillis();
        campaign("open", "purchase", 100, HTML, "cr1");
        // The window here ended 10 s ago (start now − 20 s, end now − 10 s), so only the time
        // check fails.
        campaign("ended", "promo", 100, HTML, "cr2").put("start", now - 20000).put("end", now - 10000);
        campaign("hidden", "promo", 0, HTML, "cr3");
        // No creativeIds are given and the key is removed, so this campaign has no creatives at
        // all.
        campaign("bare", "promo", 100, HTML).remove("creativeList");
        startMarketing();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LCMarketing.setInAppMessageDisplayActivity(activity);

        Map<String, Boolean> valid = new HashMap<>();
        for (Campaign campaign : LCMarketing.getCampaigns()) {
            valid.put(campaign.getObjectId(), campaign.isValid());
        }
        assertEquals(Boolean.TRUE, valid.get("open"));
        assertEquals(Boolean.FALSE, valid.get("ended"));
        assertEquals(Boolean.FALSE, valid.get("hidden"));
        assertEquals(Boolean.FALSE, valid.get("bare"));

        // All three "promo" campaigns are invalid, so this event must show nothing.
        LCAnalytics.onEvent("promo", 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(MarketingDialogFragment.TAG));
    }

    @Test
    public void eventBeforeTheCampaignsArriveIsShownOnceTheyDo() throws Exception {
        campaign("c1", "purchase", 100, HTML, "cr1");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Unlike startMarketing, this does not wait for isReady, so the event below fires before
        // the campaigns have been fetched.
        LeapCloud.setMarketingEnabled(true);
        LeapCloud.initialize(RuntimeEnvironment.getApplication(), APP_ID, CLIENT_KEY);
        LCMarketing.setInAppMessageDisplayActivity(activity);

        LCAnalytics.onEvent("purchase", 0, null);

        // The event is held while not ready and is shown once the fetch completes.
        assertFalse(LCMarketing.isReady());
        assertEquals("c1", MarketingDialogFragment.getMessage(awaitDialog(activity)).getCampaignId());
    }

    @Test
    public void eventWhileTheDisplayActivityIsStoppedShowsTheMessage() throws Exception {
        campaign("c1", "purchase", 100, HTML, "cr1");
        startMarketing();
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        LCMarketing.setInAppMessageDisplayActivity(controller.get());
        // After saveInstanceState and stop, an ordinary fragment commit is refused, yet the
        // message must still be shown.
        controller.pause().saveInstanceState(new Bundle()).stop();

        LCAnalytics.onEvent("purchase", 0, null);

        assertEquals("c1", MarketingDialogFragment.getMessage(awaitDialog(controller.get())).getCampaignId());
    }

    @Test
    public void deepLinkTapCountsOneClick() throws Exception {
        MarketingDialogFragment fragment = showCampaign();
        WebView web = webView(fragment);

        // A click whose target is a custom-scheme deep link.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "las://click?target=myapp://offer/7");
        shadowOf(Looper.getMainLooper()).idle();
        // Once the cache is empty, exactly one stat exists and it is a click; no impression was
        // counted, because onPageFinished was never called.
        waitUntil(() -> cachedStats() == 0);

        List<JSONObject> stats = backend.records("marketing/stat");
        assertEquals(1, stats.size());
        assertEquals(LCMarketing.EVENT_TYPE_CLICK, stats.get(0).getInt("type"));
    }

    @Test
    public void closeAndDeepLinksAreNotLoadedByThePageAndCloseCloses() throws Exception {
        MarketingDialogFragment fragment = showCampaign();
        WebView web = webView(fragment);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // Returning true keeps the WebView from loading these URLs itself. A deep link leaves the
        // dialog open, while a close target dismisses it.
        assertTrue(client.shouldOverrideUrlLoading(web, "las://click?target=myapp://offer/7"));
        assertTrue(fragment.getDialog().isShowing());
        assertTrue(client.shouldOverrideUrlLoading(web, "las://click?target=las://close"));
        // After dismissal getDialog() may already be null, so both outcomes count as closed.
        waitUntil(() -> fragment.getDialog() == null || !fragment.getDialog().isShowing());
    }

    @Test
    public void dialogRestoredWithoutItsMessageCloses() throws Exception {
        campaign("c1", "purchase", 100, HTML, "cr1");
        startMarketing();
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        LCMarketing.setInAppMessageDisplayActivity(controller.get());
        LCAnalytics.onEvent("purchase", 0, null);
        awaitDialog(controller.get());
        Bundle state = new Bundle();
        // The saved state includes the dialog fragment, so restoring from it recreates the
        // fragment without the message it showed.
        controller.saveInstanceState(state);

        // The process ended; the activity comes back from its saved state.
        FragmentActivity restored = Robolectric.buildActivity(FragmentActivity.class).setup(state).get();
        shadowOf(Looper.getMainLooper()).idle();
        // The restored fragment must remove itself once the main thread runs.
        assertNull(restored.getSupportFragmentManager().findFragmentByTag(MarketingDialogFragment.TAG));
    }

    @Test
    public void unreadableStatFileIsDroppedAndTheNextStatIsSent() throws Exception {
        // Writes a stat entry whose JSON is cut off, so it cannot be parsed when the cache is
        // flushed.
        File broken = MarketingEvent.getCache().write(ILCCache.Entry.createEntry("marketing", "2.0", null, "{\"campaignId\":"));
        MarketingDialogFragment fragment = showCampaign();
        shadowOf(webView(fragment)).getWebViewClient().onPageFinished(webView(fragment), null);

        // The new impression is still sent, and the broken file is deleted rather than blocking
        // the queue.
        waitUntil(() -> backend.records("marketing/stat").size() == 1);
        assertFalse(broken.exists());
    }

    @Test
    public void storeReadsCloseTheirCursors() throws Exception {
        List<Cursor> cursors = new ArrayList<>();
        MarketingDbHelper helper = new MarketingDbHelper(RuntimeEnvironment.getApplication());
        // The factory records every cursor the helper's database opens, so the test can check
        // afterwards that each one was closed.
        helper.setOpenParams(new SQLiteDatabase.OpenParams.Builder().setCursorFactory((db, driver, table, query) -> {
            Cursor cursor = new SQLiteCursor(driver, table, query);
            cursors.add(cursor);
            return cursor;
        }).build());
        // A campaign carrying only an objectId is enough for the lookup by campaigns.
        Campaign campaign = Campaign.fromJSON(new JSONObject().put("objectId", "c1"));

        // Three reads are made, and each is expected to open exactly one cursor, giving the count
        // of 3 below.
        new CampaignDao(RuntimeEnvironment.getApplication(), helper).findAll();
        new CampaignDao(RuntimeEnvironment.getApplication(), helper).findAll(List.of(campaign));
        new EventDao(RuntimeEnvironment.getApplication(), helper).find("purchase");
        helper.close();

        assertEquals(3, cursors.size());
        for (Cursor cursor : cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    // ---- helpers ----

    /** Puts on the stub a campaign for the event whose creatives (300 x 250 dp, center) show html. */
    private JSONObject campaign(String id, String event, int targetPer, String html, String... creativeIds)
            throws Exception {
        // The stub serves the page under id + ".html", which is the URL written into the creative
        // below.
        MarketingApi.pages.put(id + ".html", html);
        // Phone and tablet share one URL and one size, so the device type chosen at runtime does
        // not change what the test sees.
        JSONObject device = new JSONObject().put("url", backend.host() + "/creatives/" + id + ".html");
        JSONObject size = new JSONObject().put("width", 300).put("height", 250);
        JSONObject creatives = new JSONObject();
        for (String creativeId : creativeIds) {
            creatives.put(creativeId, new JSONObject().put("position", "CENTER")
                    .put("content", new JSONObject().put("phone", device).put("tablet", device))
                    .put("size", new JSONObject().put("phone", size).put("tablet", size)));
        }
        // createdAt is taken from the stub's clock, so it matches the times the backend stamps on
        // other records.
        JSONObject campaign = new JSONObject().put("objectId", id).put("title", "Campaign " + id)
                .put("targetPer", targetPer).put("targetEvent", new JSONArray().put(event))
                .put("creativeList", creatives).put("createdAt", backend.now());
        // Keyed by id, so adding the same id again replaces the campaign.
        MarketingApi.campaigns.put(id, campaign);
        return campaign;
    }

    private void startMarketing() {
        LeapCloud.setMarketingEnabled(true);
        LeapCloud.initialize(RuntimeEnvironment.getApplication(), APP_ID, CLIENT_KEY);
        // Blocks until the campaigns are fetched and stored; tests that need the not-ready state
        // call initialize directly instead.
        waitUntil(LCMarketing::isReady);
    }

    /** Shows campaign c1 (creative cr1) through a "purchase" event. */
    private MarketingDialogFragment showCampaign() throws Exception {
        campaign("c1", "purchase", 100, HTML, "cr1");
        startMarketing();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LCMarketing.setInAppMessageDisplayActivity(activity);
        LCAnalytics.onEvent("purchase", 0, null);
        return awaitDialog(activity);
    }

    private static MarketingDialogFragment awaitDialog(FragmentActivity activity) {
        // Polls the fragment manager by the dialog's tag, because the dialog is added
        // asynchronously.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(MarketingDialogFragment.TAG) != null);
        return (MarketingDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(MarketingDialogFragment.TAG);
    }

    private static WebView webView(MarketingDialogFragment fragment) {
        return (WebView) fragment.getDialog().findViewById(2);
    }

    private static int cachedStats() {
        // Stat files still waiting in the on-disk cache; tests wait for zero to know that every
        // stat has been sent.
        return MarketingEvent.getCache().getFiles(500).size();
    }
}
