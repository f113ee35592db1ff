/*
 * Names the table and columns that map an event id to its campaign id; _ID comes from BaseColumns.
 */
package as.leap.internal.marketing;

import android.provider.BaseColumns;

public class EventContract {
    public static class EventEntry implements BaseColumns {
        public static final String TABLE_NAME = "event";
        public static final String COLUMN_EVENT_ID = "eventId";
        public static final String COLUMN_CAMPAIGN_ID = "campaignId";
    }
}
