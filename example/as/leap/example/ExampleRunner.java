/*
 * Starts a stub backend, points the library's REST, analytics and file traffic at it, and runs
 * ExampleApp while collecting its printed lines. It then pumps the Robolectric main looper until a
 * "done" or "failed" line shows up or 20 seconds pass, and stops the backend.
 */
package as.leap.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import as.leap.TestUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stub.Backend;

/** Plays the host app under Robolectric: runs ExampleApp against the backend stand-in and prints what came back. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    @Test
    public void run() throws Exception {
        Backend backend = new Backend("exampleAppId", "exampleClientKey").start();
        TestUtils.useRestServer(backend.restServer());
        TestUtils.useAnalyticsServer(backend.analyticsServer());
        TestUtils.useFileServer(backend.fileServer());
        final List<String> lines = new ArrayList<>();
        ExampleApp.run(RuntimeEnvironment.getApplication(), "exampleAppId", "exampleClientKey", line -> {
            System.out.println(line);
            lines.add(line);
        });
        // The deadline is 20000 ms from now; the loop also stops as soon as any line contains
        // "failed".
        long end = System.currentTimeMillis() + 20000;
        while (!lines.contains("done") && lines.stream().noneMatch(l -> l.contains("failed"))
                && System.currentTimeMillis() < end) {
            // Each pass runs what is waiting on the main looper, then sleeps 10 ms before checking
            // the lines again.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Nothing is asserted: a timeout or a failure line ends the test just like "done".
        backend.stop();
    }
}
