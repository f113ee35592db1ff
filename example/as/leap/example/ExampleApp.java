/*
 * Starts the library, saves a GameScore object with player "ann" and score 42, and only once that
 * save succeeds queries GameScore for rows whose player is "ann". Results go out through the
 * Printer one line at a time. The query is started inside the save callback, so the two calls
 * always run in that order. Either failure prints a line containing "failed" and ends the chain;
 * success ends with the line "done".
 */
package as.leap.example;

import android.content.Context;

import as.leap.FindCallback;
import as.leap.LCDataManager;
import as.leap.LCObject;
import as.leap.LCQuery;
import as.leap.LCQueryManager;
import as.leap.LeapCloud;
import as.leap.SaveCallback;
import as.leap.exception.LCException;

import java.util.Collections;
import java.util.List;

/** What an app writes: start the library, save an object, then find it. */
public class ExampleApp {

    /**
     * Gets every result line; ExampleRunner watches these lines for "done" or "failed" to know the
     * chain has ended.
     */
    public interface Printer {
        void print(String line);
    }

    public static void run(Context context, String appId, String clientKey, final Printer out) {
        LeapCloud.initialize(context, appId, clientKey);

        LCObject score = LCObject.create("GameScore");
        score.put("player", "ann");
        score.put("score", 42);
        LCDataManager.saveInBackground(score, new SaveCallback() {
            @Override
            public void done(LCException e) {
                if (e != null) {
                    out.print("save failed: " + e.getMessage());
                    return;
                }
                LCQuery<LCObject> query = LCQuery.getQuery("GameScore");
                // The query matches every GameScore whose player is "ann", not only the object
                // just saved.
                query.whereContainedIn("player", Collections.singletonList("ann"));
                LCQueryManager.findAllInBackground(query, new FindCallback<LCObject>() {
                    @Override
                    public void done(List<LCObject> scores, LCException e) {
                        if (e != null) {
                            out.print("find failed: " + e.getMessage());
                            return;
                        }
                        // Several lines can be printed before "done" when more than one row
                        // matches.
                        for (LCObject found : scores) {
                            out.print("found " + found.getObjectId() + ": " + found.get("player") + " " + found.get("score"));
                        }
                        out.print("done");
                    }
                });
            }
        });
    }
}
