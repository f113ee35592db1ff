package as.leap;

import as.leap.utils.LCUtils;

import java.util.Date;

import org.json.JSONObject;

/**
 * A record that is queued on disk as JSON and sent later.
 */
abstract class EventuallyDTO {

    /**
     * The form that is written to disk and later sent.
     */
    abstract JSONObject toJson();

    /**
     * Times are sent in the date format of the REST server.
     */
    String formatTime(long ms) {
        // Takes ms since the epoch.
        return LCUtils.dateToString(new Date(ms));
    }
}
