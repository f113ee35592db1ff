package as.leap;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import as.leap.exception.LCException;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.android.volley.RequestQueue;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stub.Backend;
import unnamed.RequestManager;

/**
 * Starts the backend stand-in once, points the library at it and initializes the library before
 * each test, as an app does at its start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {

    static final String APP_ID = "testAppId";
    static final String CLIENT_KEY = "testClientKey";

    static Backend backend;

    @Before
    public void startLibrary() throws Exception {
        // The stub is started once and kept for all tests, so its records and data outlive each
        // test.
        if (backend == null) {
            backend = new Backend(APP_ID, CLIENT_KEY).start();
        }
        TestUtils.useRestServer(backend.restServer());
        TestUtils.useAnalyticsServer(backend.analyticsServer());
        TestUtils.useFileServer(backend.fileServer());
        // The servers are set before initialize, which runs at the start of every test.
        LeapCloud.initialize(RuntimeEnvironment.getApplication(), APP_ID, CLIENT_KEY);
    }

    /**
     * A test ends once the library handled the answers to all it sent: Robolectric drops what is
     * still queued on the library's delivery thread when a test ends, and Volley then holds back
     * every later request to that URL. The event queues are sent in the background, so they are
     * waited for too.
     */
    @After
    public void awaitRequestsHandled() throws Exception {
        // Volley's mCurrentRequests is read by name; if Volley renames that field, this step
        // breaks.
        Field queueField = RequestManager.class.getDeclaredField("requestQueue");
        queueField.setAccessible(true);
        Field currentField = RequestQueue.class.getDeclaredField("mCurrentRequests");
        currentField.setAccessible(true);
        Set<?> current = (Set<?>) currentField.get(queueField.get(RequestManager.getInstance()));
        // Queued events are waited for first, since sending them adds requests to Volley's set.
        waitUntil(() -> AnalyticsEvent.getCache().getFiles(1).isEmpty()
                && GameAnalyticsEvent.getCache().getFiles(1).isEmpty()
                && PaymentEvent.getCache().getFiles(1).isEmpty());
        waitUntil(() -> {
            synchronized (current) {
                return current.isEmpty();
            }
        });
    }

    /** What a callback got. */
    static class Done<T> {
        volatile T value;
        volatile LCException error;
        /**
         * done is written last. Because it is volatile, a reader that sees it true also sees value
         * and error.
         */
        volatile boolean done;

        void set(T value, LCException error) {
            this.value = value;
            this.error = error;
            this.done = true;
        }
    }

    /** Runs the main looper until the callback came (20 s at most) and gives back what it got. */
    static <T> Done<T> await(Done<T> done) {
        waitUntil(() -> done.done);
        return done;
    }

    static <T> GetCallback<T> got(Done<T> done) {
        return new GetCallback<T>() {
            @Override
            public void done(T value, LCException e) {
                done.set(value, e);
            }
        };
    }

    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // This runs what was posted to the main looper, where the callbacks come in.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt is turned into an unchecked exception so the wait stays usable in
                // lambdas.
                throw new IllegalStateException(e);
            }
        }
    }
}
