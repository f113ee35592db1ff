/*
 * SQLiteOpenHelper calls onCreate once, on the first getReadableDatabase or getWritableDatabase
 * call against a database file that does not exist yet, and both tables are made there. An event
 * row points at its campaign only through the shared campaign id text, with no foreign key, so
 * rows in one table are not checked against the other.
 */
package as.leap.internal.marketing;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the marketing database with the campaign and event tables. The campaign id and the event
 * id are unique, so the DAOs' conflicting insert fails and they update the existing row instead.
 */
public class MarketingDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "marketing.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open; onUpgrade changes
     * nothing, so existing tables keep these columns.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * _ID is the row key SQLite assigns; the UNIQUE campaign id column makes a second insert with
     * the same id fail.
     */
    private static final String SQL_CREATE_CAMPAIGN = "CREATE TABLE "
            + CampaignContract.CampgaignEntry.TABLE_NAME + " ("
            + CampaignContract.CampgaignEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + CampaignContract.CampgaignEntry.COLUMN_CAMPAIGN_ID + " TEXT UNIQUE, "
            + CampaignContract.CampgaignEntry.COLUMN_CREATIVE_ID + " TEXT, "
            + CampaignContract.CampgaignEntry.COLUMN_START + " INTEGER, "
            + CampaignContract.CampgaignEntry.COLUMN_END + " INTEGER, "
            + CampaignContract.CampgaignEntry.COLUMN_SCHEDULING + " TEXT, "
            + CampaignContract.CampgaignEntry.COLUMN_TARGET_PER + " INTEGER, "
            + CampaignContract.CampgaignEntry.COLUMN_META_DATA + " TEXT, "
            + CampaignContract.CampgaignEntry.COLUMN_TITLE + " TEXT, "
            + CampaignContract.CampgaignEntry.COLUMN_TYPE + " TEXT, "
            + CampaignContract.CampgaignEntry.COLUMN_VISIBILITY + " INTEGER, "
            + CampaignContract.CampgaignEntry.COLUMN_TARGET_EVENT + " TEXT, "
            + CampaignContract.CampgaignEntry.COLUMN_PERCENT + " INTEGER)";

    private static final String SQL_CREATE_EVENT = "CREATE TABLE "
            + EventContract.EventEntry.TABLE_NAME + " ("
            + EventContract.EventEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + EventContract.EventEntry.COLUMN_EVENT_ID + " TEXT UNIQUE, "
            + EventContract.EventEntry.COLUMN_CAMPAIGN_ID + " TEXT)";

    public MarketingDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate inside a transaction, so if the second statement fails,
        // neither table is kept.
        db.execSQL(SQL_CREATE_CAMPAIGN);
        db.execSQL(SQL_CREATE_EVENT);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }
}
