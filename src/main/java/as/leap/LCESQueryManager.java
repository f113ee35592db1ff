package as.leap;

import unnamed.ESQueryCommand;

/**
 * query data in ES for LC backend
 */
public final class LCESQueryManager {

    /**
     * Static helpers only; never instantiated.
     */
    private LCESQueryManager() {

    }

    /**
     * Counts the number of objects that match this query in background.
     */
    public static <T extends LCObject> void countInBackground(LCESQuery<T> originalQuery, CountCallback callback) {
        // Sends a COUNT command built from the query.
        new ESQueryCommand<T>(Command.Operation.COUNT, originalQuery).submitAsync(callback);
    }

    /**
     * Finds all objects that match the query asynchronously.
     */
    public static <T extends LCObject> void findAllInBackground(LCESQuery<T> originalQuery, FindCallback<T> callback) {
        // Sends a QUERY command built from the query.
        new ESQueryCommand<T>(Command.Operation.QUERY, originalQuery).submitAsync(callback);
    }
}
