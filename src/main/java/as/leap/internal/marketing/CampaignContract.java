/*
 * Names the SQLite table and columns for stored campaigns. CampaignDao uses these constants for
 * every insert, update and query, and _ID, the row id, comes from BaseColumns.
 */
package as.leap.internal.marketing;

import android.provider.BaseColumns;

public class CampaignContract {
    public static class CampgaignEntry implements BaseColumns {
        public static final String TABLE_NAME = "campaign";
        /**
         * Holds the campaign's server objectId; CampaignDao matches rows on it when an insert is
         * ignored and it updates instead.
         */
        public static final String COLUMN_CAMPAIGN_ID = "campaignId";
        public static final String COLUMN_CREATIVE_ID = "creativeId";
        public static final String COLUMN_START = "start";
        public static final String COLUMN_END = "end";
        public static final String COLUMN_SCHEDULING = "scheduling";
        public static final String COLUMN_TARGET_PER = "targetPer";
        public static final String COLUMN_META_DATA = "metaData";
        public static final String COLUMN_TITLE = "title";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_VISIBILITY = "visibility";
        public static final String COLUMN_TARGET_EVENT = "targetEvent";
        public static final String COLUMN_PERCENT = "percent";
    }
}
