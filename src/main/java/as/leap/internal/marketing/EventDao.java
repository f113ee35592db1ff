/*
 * Reads and writes event-to-campaign rows in the event table. Writes go through entityToValues,
 * which leaves out null or empty strings. insertOrUpdate tries an insert first and, when the
 * insert is rejected, updates the row with the same eventId. find looks up one row by eventId, and
 * cursorToEntity rebuilds it by column name. Each public call fetches its own database from the
 * helper unless one is passed in.
 */
package as.leap.internal.marketing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import as.leap.internal.database.BaseDao;
import as.leap.internal.database.NotNullContentValues;

public class EventDao extends BaseDao<EventEntity> {
    private MarketingDbHelper dbHelper;

    public EventDao(Context context, MarketingDbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Deletes every row of the event table.
     */
    public void clearForTest(){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(EventContract.EventEntry.TABLE_NAME,null,null);
    }

    public long insert(EventEntity eventEntity) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return insert(db, eventEntity);
    }

    public long insert(SQLiteDatabase db, EventEntity eventEntity) {
        ContentValues values = entityToValues(eventEntity);
        return db.insert(EventContract.EventEntry.TABLE_NAME, null, values);
    }

    public long insertOrUpdate(EventEntity eventEntity) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return insertOrUpdate(db, eventEntity);
    }

    public long insertOrUpdate(SQLiteDatabase db, EventEntity eventEntity) {
        ContentValues values = entityToValues(eventEntity);
        String selection = EventContract.EventEntry.COLUMN_EVENT_ID + " = ? ";
        String[] selectionArgs = {eventEntity.getEventId()};
        // With CONFLICT_IGNORE, a clashing row yields -1 instead of an exception; the update that
        // follows returns the number of rows changed, not a row id.
        long result = db.insertWithOnConflict(EventContract.EventEntry.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (result == -1) {
            result = db.update(EventContract.EventEntry.TABLE_NAME, values,
                    selection, selectionArgs);
        }
        return result;
    }

    public EventEntity find(String eventId) {
        // A null id returns null at once, without a query.
        if (eventId == null) return null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String selection = EventContract.EventEntry.COLUMN_EVENT_ID + " = ?";

        Cursor cursor = db.query(EventContract.EventEntry.TABLE_NAME, null, selection, new String[]{eventId}, null, null, null);
        // Only the first matching row is read, so if several rows share the eventId the rest are
        // ignored; the cursor is closed on both the found and the not-found paths.
        if (cursor.moveToNext()) {
            EventEntity eventEntity = cursorToEntity(cursor);
            cursor.close();
            return eventEntity;
        }
        cursor.close();
        return null;
    }

    protected EventEntity cursorToEntity(Cursor cursor) {
        return EventEntity.create(cursor.getLong(cursor.getColumnIndex(EventContract.EventEntry._ID)),
                cursor.getString(cursor.getColumnIndex(EventContract.EventEntry.COLUMN_EVENT_ID)),
                cursor.getString(cursor.getColumnIndex(EventContract.EventEntry.COLUMN_CAMPAIGN_ID)));
    }

    protected ContentValues entityToValues(EventEntity entity) {
        NotNullContentValues nonNullValues = new NotNullContentValues();
        nonNullValues.putStringIfNotNull(EventContract.EventEntry.COLUMN_EVENT_ID, entity.getEventId());
        nonNullValues.putStringIfNotNull(EventContract.EventEntry.COLUMN_CAMPAIGN_ID, entity.getCampaignId());
        return nonNullValues.getValues();
    }
}
