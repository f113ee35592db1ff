package as.leap;

import unnamed.QueryCommand;

/**
 * Runs class queries on the LC backend.
 */
public final class LCQueryManager {

    /**
     * Static helpers only; never instantiated.
     */
    private LCQueryManager() {
    }

    /**
     * Finds all objects that match the query in background.
     */
    public static <T extends LCObject> void findAllInBackground(LCQuery<T> query, FindCallback<T> callback) {
        // Only the operation differs from countInBackground; FIND or COUNT decides what the same
        // query is sent for.
        new QueryCommand<T>(Command.Operation.FIND, query).submitAsync(callback);
    }

    /**
     * Counts the objects that match the query in background.
     */
    public static <T extends LCObject> void countInBackground(LCQuery<T> query, CountCallback callback) {
        new QueryCommand<T>(Command.Operation.COUNT, query).submitAsync(callback);
    }
}
