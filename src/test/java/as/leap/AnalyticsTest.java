/*
 * Drives the analytics library from a Robolectric activity and checks what reaches the test
 * backend: sessions, page views, custom events, game mission, item and reward records, payments,
 * receipt verification and the crash log file. Each test calls LCAnalytics or LCGameAnalytics,
 * then polls the backend's record lists through awaitRecord and records. Many tests also poll the
 * on-disk event caches through queued until the sent entries are gone. The backend is started once
 * and shared by every test, so UUID suffixes on ids and names keep one test's records apart from
 * another's. Helpers build transactions and receipts and turn callbacks into Done values that
 * await polls.
 */
package as.leap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.os.Process;

import as.leap.exception.LCException;
import as.leap.exception.LCUndefinedException;
import as.leap.utils.LCUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stub.AnalyticsApi;

/**
 * Usage sessions, page views, custom events, game analytics, payments, receipts and the crash log,
 * through their public entries against the stand-in.
 */
public class AnalyticsTest extends BackendTest {

    /**
     * Rebuilt before each test; the tests drive its lifecycle only through LCAnalytics.onResume
     * and onPause.
     */
    private Activity activity;

    @Before
    public void setUp() {
        // Only created, never moved through the Android lifecycle, so the session state depends
        // only on the analytics calls each test makes.
        activity = Robolectric.buildActivity(Activity.class).get();
    }

    @Test
    public void sessionIsRecordedAndSent() {
        // A resume and pause pair opens and closes one session; the test looks for its Session
        // record only after the pause.
        LCAnalytics.onResume(activity);
        LCAnalytics.onPause(activity);

        // Read after the pause, so it is the id of the session just closed.
        String sessionId = LCAnalytics.getSessionId();
        JSONObject session = awaitRecord("Session", "sessionId", sessionId);
        assertEquals(APP_ID, session.optString("appId"));
        assertEquals("test_channel", session.optString("channel"));
        // appUserId is expected to be the installation id, not a user id.
        assertEquals(LCInstallation.getCurrentInstallationId(), session.optString("appUserId"));
        // The sent Session must also leave the analytics cache; up to 50 cached files are scanned
        // for the session id.
        waitUntil(() -> queued(AnalyticsEvent.getCache().getFiles(50), sessionId).isEmpty());
    }

    @Test
    public void pageViewsAreRecordedAndSent() {
        // UUID suffixes make the page names unique, so records() matches only this test's page
        // views.
        String home = "home-" + LCUtils.getUUID();
        String detail = "detail-" + LCUtils.getUUID();
        LCAnalytics.onResume(activity);
        LCAnalytics.onPageStart(home);
        LCAnalytics.onPageEnd(home);
        LCAnalytics.onPageStart(detail);
        LCAnalytics.onPause(activity);

        // The record whose referer is home comes from the first page; its url is compared with a
        // fixed string.
        JSONObject start = awaitRecord("PageView", "referer", home);
        assertEquals("21a9dc9376034b8a9326aae32dd99e6e", start.optString("url"));
        // The move from home to detail is stored with home as url and detail as referer, and
        // carries the current session id.
        JSONObject transition = awaitRecord("PageView", "url", home);
        assertEquals(detail, transition.optString("referer"));
        assertEquals(LCAnalytics.getSessionId(), transition.optString("sessionId"));
    }

    @Test
    public void customEventIsRecordedAndSent() throws Exception {
        String eventId = "level_up_" + LCUtils.getUUID();
        // Count 3 and a single attribute; both come back as fields of the customEvent record.
        LCAnalytics.onEvent(eventId, 3, Collections.singletonMap("hero", "knight"));

        JSONObject event = awaitRecord("customEvent", "eventId", eventId);
        assertEquals(3, event.getLong("count"));
        assertEquals("knight", event.getJSONObject("attrs").getString("hero"));
        // userCreateTime is the installation's creation time formatted by LCUtils.dateToString, so
        // both sides use the same format.
        assertEquals(LCUtils.dateToString(LCInstallation.getCurrentCreatedTime()), event.getString("userCreateTime"));
    }

    @Test
    public void gameRecordsAreSentInsideTheSession() {
        String mission = "mission-" + LCUtils.getUUID();
        String sword = "sword-" + LCUtils.getUUID();
        // The game calls run between onResume and onPause, so the item records can carry this
        // session's id.
        LCAnalytics.onResume(activity);
        LCGameAnalytics.onMissionBegin(mission);
        LCGameAnalytics.onItemPurchase(sword, "weapon", 1, 50);
        LCGameAnalytics.onItemUse(sword, 1);
        LCGameAnalytics.onMissionPause(mission);
        LCGameAnalytics.onMissionResume(mission);
        LCGameAnalytics.onMissionFailed(mission, "dragon");
        LCIapTransaction transaction = transaction();
        LCGameAnalytics.onChargeSystemReward(transaction, "first-charge bonus");
        LCAnalytics.onPause(activity);

        String sessionId = LCAnalytics.getSessionId();
        assertEquals("begin", awaitRecord("Mission", "missionId", mission).optString("status"));
        // Waits for exactly two Mission records for this id: begin first, then failed. The pause
        // and resume calls are not expected to have added records by then.
        waitUntil(() -> records("Mission", "missionId", mission).size() == 2);
        // Index 1 works because records() keeps the order in which the backend got them.
        JSONObject failed = records("Mission", "missionId", mission).get(1);
        assertEquals("failed", failed.optString("status"));
        assertEquals("dragon", failed.optString("reason"));
        waitUntil(() -> records("Item", "itemId", sword).size() == 2);
        JSONObject purchase = records("Item", "itemId", sword).get(0);
        assertEquals("purchase", purchase.optString("action"));
        // The purchase is tagged with the mission begun before it.
        assertEquals(mission, purchase.optString("mission"));
        assertEquals(sessionId, purchase.optString("sessionId"));
        assertEquals("use", records("Item", "itemId", sword).get(1).optString("action"));
        // The reward record is keyed by the transaction's order id, which transaction() makes
        // unique.
        JSONObject reward = awaitRecord("Reward", "transactionId", transaction.getOrderId());
        assertEquals("first-charge bonus", reward.optString("rewardType"));
    }

    @Test
    public void paymentRecordsAreSent() {
        LCIapTransaction transaction = transaction();
        LCAnalytics.onResume(activity);
        LCGameAnalytics.onChargeRequest(transaction);
        LCGameAnalytics.onChargeSuccess(transaction);
        LCGameAnalytics.onChargeFailed(transaction);
        LCGameAnalytics.onChargeCancel(transaction);
        LCAnalytics.onPause(activity);

        // Four charge calls give four payment records for the one order id.
        waitUntil(() -> records("payment", "transactionId", transaction.getOrderId()).size() == 4);
        List<Integer> statuses = new ArrayList<>();
        for (JSONObject payment : records("payment", "transactionId", transaction.getOrderId())) {
            statuses.add(payment.optInt("status"));
            assertEquals("test_channel", payment.optString("channel"));
            assertEquals(LCAnalytics.getSessionId(), payment.optString("sessionId"));
        }
        // The arrival order of the four records is not relied on, so the statuses are sorted
        // before the compare.
        Collections.sort(statuses);
        // Request, success, failed and cancel together give statuses 0 to 3, one each.
        assertEquals(List.of(0, 1, 2, 3), statuses);
        // After sending, no payment cache file may still hold the order id.
        waitUntil(() -> queued(PaymentEvent.getCache().getFiles(50), transaction.getOrderId()).isEmpty());
    }

    @Test
    public void paidReceiptIsVerified() {
        LCGooglePlayReceipt receipt = receipt();
        // Makes the backend treat this token as paid, which verification and the subscription
        // lookup both read.
        AnalyticsApi.markPaid(receipt.getToken());

        // A null error from verify means the receipt passed.
        assertNull(verify(receipt));
        // Verification also leaves a receipt record keyed by the token.
        assertNotNull(awaitRecord("receipt", "token", receipt.getToken()));
    }

    @Test
    public void subscriptionIsLookedUp() {
        LCGooglePlayReceipt receipt = receipt();
        AnalyticsApi.markPaid(receipt.getToken());

        Done<JSONObject> done = new Done<>();
        receipt.getSubscriptionInBackground(new GetCallback<JSONObject>() {
            @Override
            public void done(JSONObject subscription, LCException e) {
                done.set(subscription, e);
            }
        });
        await(done);
        assertNull(done.error);
        // The lookup answers with the subscription under the receipt's product id ("monthly") and
        // paymentState 1 for the paid token.
        assertEquals(receipt.getProductId(), done.value.optString("subscriptionId"));
        assertEquals(1, done.value.optInt("paymentState"));
    }

    @Test
    public void crashLogKeepsTheStackOfAnUncaughtException() throws Exception {
        // The crash log is written to external storage, so it must look mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String message = "crash-" + LCUtils.getUUID();
        // The default handler and the security manager are both saved and put back in the finally
        // block, so later tests run with neither change.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        SecurityManager securityManager = System.getSecurityManager();
        // The handler ends the process after writing; the test keeps the JVM alive.
        System.setSecurityManager(new SecurityManager() {
            // Every permission is allowed, so only the exit check below has an effect.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing here turns the handler's exit call into an exception, so the JVM keeps
                // running.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Installs the crash handler as the default handler, which the new thread's uncaught
            // exception reaches.
            new LCCrashHandler().enableCrashHandler(true);
            Thread thread = new Thread(() -> {
                throw new IllegalStateException(message);
            });
            thread.start();
            // join returns only after the thread, and the handler running on it, has finished, so
            // the log is complete before it is read.
            thread.join();
        } finally {
            System.setSecurityManager(securityManager);
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }

        // The log file is named from a fixed prefix plus the app's package name, in the external
        // storage root.
        File log = new File(Environment.getExternalStorageDirectory(),
                "LC_CrashLog_" + LeapCloud.getApplicationContext().getPackageName());
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("java.lang.IllegalStateException: " + message));
        // Robolectric's process shadow records the kill, which shows the handler tried to end the
        // process after writing.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    // ---------------------------------------------------------------------------------------------
    // Rules and branches
    // ---------------------------------------------------------------------------------------------

    @Test
    public void errorAnswerKeepsTheQueueForTheNextFlush() {
        // Count 0 and null attributes are allowed.
        String eventId = "busy_" + LCUtils.getUUID();
        // While busy, the analytics server refuses batches and keeps them under "refused", which
        // refusedBatches counts.
        AnalyticsApi.setBusy(true);
        try {
            LCAnalytics.onEvent(eventId, 0, null);
            // One refused batch that holds the id shows that the first send was tried.
            waitUntil(() -> refusedBatches(eventId) == 1);
            // The next batch goes out only once the answer to the last one was handled.
            LeapCloud.getCoreManager().flush();
            // A second refusal that holds the same id shows that the entry stayed queued after the
            // error answer.
            waitUntil(() -> refusedBatches(eventId) == 2);
        } finally {
            // Reset in finally, so a timeout here cannot leave the server refusing in later tests.
            AnalyticsApi.setBusy(false);
        }

        // With the server answering again, the next flush sends the kept entry, and the cache then
        // drops it.
        LeapCloud.getCoreManager().flush();
        assertNotNull(awaitRecord("customEvent", "eventId", eventId));
        waitUntil(() -> queued(AnalyticsEvent.getCache().getFiles(50), eventId).isEmpty());
    }

    @Test
    public void paymentRecordsStayQueuedWithoutConnection() throws Exception {
        LCIapTransaction transaction = transaction();
        LCAnalytics.onResume(activity);
        // Points the REST server at a port nothing listens on, so the payment send fails to
        // connect.
        TestUtils.useRestServer("http://127.0.0.1:" + closedPort() + "/2.0");
        try {
            LCGameAnalytics.onChargeRequest(transaction);
            // PaymentEvent logs the failure once it decided on the files.
            waitUntil(() -> !ShadowLog.getLogsForTag(PaymentEvent.getTag()).isEmpty());
            // Exactly one cache file holds the order id after the failure: the record was kept
            // once, not dropped or written twice.
            assertEquals(1, queued(PaymentEvent.getCache().getFiles(50), transaction.getOrderId()).size());
        } finally {
            // The real REST server is restored before the pause that sends the queue again.
            TestUtils.useRestServer(backend.restServer());
        }

        LCAnalytics.onPause(activity);
        assertNotNull(awaitRecord("payment", "transactionId", transaction.getOrderId()));
        waitUntil(() -> queued(PaymentEvent.getCache().getFiles(50), transaction.getOrderId()).isEmpty());
        // After the retry there is exactly one payment record, so the kept entry was sent only
        // once.
        assertEquals(1, records("payment", "transactionId", transaction.getOrderId()).size());
    }

    @Test
    public void sessionGoesOnWithinTheTimeoutAndRenewsAfterIt() throws Exception {
        LCAnalytics.onResume(activity);
        LCAnalytics.onPause(activity);
        String first = LCAnalytics.getSessionId();
        // A resume within the timeout (30000, restored by resumeAfterTheSessionExpired) keeps the
        // first session id.
        LCAnalytics.onResume(activity);
        assertEquals(first, LCAnalytics.getSessionId());
        LCAnalytics.onPause(activity);

        // A resume after the timeout starts a new session, and both sessions are sent.
        resumeAfterTheSessionExpired();
        String second = LCAnalytics.getSessionId();
        assertNotEquals(first, second);
        LCAnalytics.onPause(activity);
        assertNotNull(awaitRecord("Session", "sessionId", first));
        assertNotNull(awaitRecord("Session", "sessionId", second));
    }

    @Test
    public void unpaidReceiptFailsVerification() {
        LCGooglePlayReceipt receipt = receipt();

        // Without markPaid the backend refuses the token, and the error arrives as
        // LCUndefinedException.
        assertTrue(verify(receipt) instanceof LCUndefinedException);
        // The receipt record is sent even when verification fails.
        assertNotNull(awaitRecord("receipt", "token", receipt.getToken()));
    }

    @Test
    public void disabledAnalyticsRecordsNothing() {
        String eventId = "off_" + LCUtils.getUUID();
        // Re-enabled in finally, so a failure here cannot leave analytics off for later tests.
        TestUtils.disableAnalytics();
        try {
            LCAnalytics.onEvent(eventId, 0, null);
        } finally {
            TestUtils.enableAnalytics();
        }
        // Checked at once, without waiting: with analytics off the event never reaches the cache.
        assertTrue(queued(AnalyticsEvent.getCache().getFiles(50), eventId).isEmpty());
    }

    @Test
    public void unreadableCachedRecordIsSkippedAndRemoved() {
        // Entries with cut-off JSON are written straight into each of the three caches, next to
        // the valid records the calls below queue.
        File broken = AnalyticsEvent.getCache().write(ILCCache.Entry.createEntry("customEvent", "2.0", null, "{\"eventId\":"));
        File brokenGame = GameAnalyticsEvent.getCache().write(ILCCache.Entry.createEntry("Mission", "2.0", null, "{\"missionId\":"));
        File brokenPayment = PaymentEvent.getCache().write(ILCCache.Entry.createEntry("Payment", "2.0", null, "{\"transactionId\":"));
        String eventId = "after_" + LCUtils.getUUID();
        String mission = "mission-" + LCUtils.getUUID();
        LCIapTransaction transaction = transaction();
        LCAnalytics.onResume(activity);
        LCAnalytics.onEvent(eventId, 0, null);
        LCGameAnalytics.onMissionBegin(mission);
        LCGameAnalytics.onChargeRequest(transaction);
        LCAnalytics.onPause(activity);

        assertNotNull(awaitRecord("customEvent", "eventId", eventId));
        assertNotNull(awaitRecord("Mission", "missionId", mission));
        assertNotNull(awaitRecord("payment", "transactionId", transaction.getOrderId()));
        // The valid records get through, and all three unreadable files are removed instead of
        // blocking their queues.
        waitUntil(() -> !broken.exists() && !brokenGame.exists() && !brokenPayment.exists());
    }

    @Test
    public void renewedSessionGoesOnFromThePageShown() throws Exception {
        String home = "home-" + LCUtils.getUUID();
        String detail = "detail-" + LCUtils.getUUID();
        String next = "next-" + LCUtils.getUUID();
        LCAnalytics.onResume(activity);
        LCAnalytics.onPageStart(home);
        LCAnalytics.onPageEnd(home);
        LCAnalytics.onPageStart(detail);
        LCAnalytics.onPause(activity);
        // The session expires while detail is still the page shown.
        resumeAfterTheSessionExpired();
        LCAnalytics.onPageEnd(detail);
        LCAnalytics.onPageStart(next);
        LCAnalytics.onPause(activity);

        // The detail record, ended in the renewed session, has next as referer.
        assertEquals(next, awaitRecord("PageView", "url", detail).optString("referer"));
        // Home has one record only, so the renewal does not send the earlier views again.
        assertEquals(1, records("PageView", "url", home).size());
    }

    // ---------------------------------------------------------------------------------------------

    /** Resumes the activity once its session has timed out. */
    private void resumeAfterTheSessionExpired() throws InterruptedException {
        // Timeout 1 and a 20 ms sleep are meant to let the last pause go past the timeout before
        // onResume runs.
        LCAnalytics.setSessionTimeout(1);
        try {
            Thread.sleep(20);
            LCAnalytics.onResume(activity);
        } finally {
            // Restored in finally, since other tests expect a pause and resume to keep the same
            // session.
            LCAnalytics.setSessionTimeout(30000);
        }
    }

    /** A 99 USD purchase of gems under a fresh order id. */
    private static LCIapTransaction transaction() {
        // Product gems, in-app type, 99 and USD; the unique order id lets the tests find the
        // records of this transaction only.
        LCIapTransaction transaction = new LCIapTransaction("gems", LCIapTransaction.TYPE_IN_APP, 99, "USD");
        transaction.setOrderId("order-" + LCUtils.getUUID());
        return transaction;
    }

    private static LCGooglePlayReceipt receipt() {
        // Product "monthly" is what subscriptionIsLookedUp expects back as subscriptionId; the
        // token is unique per receipt so markPaid and the receipt records match one test.
        LCGooglePlayReceipt receipt = new LCGooglePlayReceipt();
        receipt.setProductId("monthly");
        receipt.setOrderId("GPA." + LCUtils.getUUID());
        receipt.setToken("token-" + LCUtils.getUUID());
        receipt.setPurchaseTime(System.currentTimeMillis());
        return receipt;
    }

    /**
     * Starts background verification, waits up to 20 s for the callback and gives back its error,
     * which is null when the receipt passed.
     */
    private static LCException verify(LCReceipt receipt) {
        Done<Void> done = new Done<>();
        receipt.verifyInBackground(new VerifyReceiptCallback() {
            @Override
            public void done(LCException e) {
                done.set(null, e);
            }
        });
        return await(done).error;
    }

    /** The batches the busy analytics server refused that hold the text. */
    private static int refusedBatches(String text) {
        // Matches on the whole batch's JSON text, so an id anywhere in a refused batch counts it
        // once.
        List<JSONObject> all = backend.records("refused");
        int count = 0;
        // Iterates under the list's own lock, as records() does, so entries are not added while it
        // runs.
        synchronized (all) {
            for (JSONObject batch : all) {
                if (batch.toString().contains(text)) {
                    count++;
                }
            }
        }
        return count;
    }

    /** The stub's records of a kind whose field has the value, in the order the stub got them. */
    private static List<JSONObject> records(String kind, String field, String value) {
        // Gives back a new list, so callers may index it while the backend keeps adding records.
        List<JSONObject> all = backend.records(kind);
        List<JSONObject> found = new ArrayList<>();
        synchronized (all) {
            for (JSONObject record : all) {
                // optString gives an empty string for a missing field, so records without the
                // field never match a non-empty value.
                if (value.equals(record.optString(field))) {
                    found.add(record);
                }
            }
        }
        return found;
    }

    private static JSONObject awaitRecord(String kind, String field, String value) {
        // Polls for up to 20 s through waitUntil, failing the test if nothing matches, then gives
        // back the first match in arrival order.
        waitUntil(() -> !records(kind, field, value).isEmpty());
        return records(kind, field, value).get(0);
    }

    /** The queued files that hold the text. */
    private static List<File> queued(List<File> files, String text) {
        List<File> found = new ArrayList<>();
        for (File file : files) {
            try {
                // Each file is read whole as UTF-8 and searched as plain text, so an id inside the
                // JSON is enough to match.
                if (new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(text)) {
                    found.add(file);
                }
            } catch (IOException e) {
                // sent and removed meanwhile
            }
        }
        return found;
    }

    private static int closedPort() throws IOException {
        // Port 0 makes the system choose a free port; once the socket closes, nothing listens
        // there, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
