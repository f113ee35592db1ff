/*
 * Stores campaigns in the campaign table and reads them back as CampaignEntity rows. Writes start
 * either from a CampaignEntity through entityToValues or from a parsed Campaign through
 * campaignToValues, and both map the same twelve columns through NotNullContentValues.
 * insertOrUpdate first tries an insert and falls back to an update by campaignId; the list variant
 * does this for each campaign inside one transaction. Reads fetch full rows, which cursorToEntity
 * turns into entities by column name. The overloads that take a SQLiteDatabase let callers share
 * one database inside a transaction.
 */
package as.leap.internal.marketing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import as.leap.internal.database.BaseDao;
import as.leap.internal.database.NotNullContentValues;

import java.util.ArrayList;
import java.util.List;

public class CampaignDao extends BaseDao<CampaignEntity> {
    private static final String TAG = CampaignDao.class.getName();

    private MarketingDbHelper dbHelper;

    /**
     * The context is not kept; only the helper is stored.
     */
    public CampaignDao(Context context, MarketingDbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Deletes all rows of the campaign table, since the where clause is null.
     */
    public void clearForTest() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(CampaignContract.CampgaignEntry.TABLE_NAME, null, null);
    }

    public long insert(CampaignEntity campaignEntity) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return insert(db, campaignEntity);
    }

    public long insert(SQLiteDatabase db, CampaignEntity campaignEntity) {
        ContentValues values = entityToValues(campaignEntity);
        // Returns the new row id, or -1 when SQLite rejects the row.
        return db.insert(CampaignContract.CampgaignEntry.TABLE_NAME, null, values);
    }

    public long insertOrUpdate(Campaign campaign) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return insertOrUpdate(db, campaign);
    }

    public long insertOrUpdate(SQLiteDatabase db, Campaign campaign) {
        ContentValues values = campaignToValues(campaign);
        String selection = CampaignContract.CampgaignEntry.COLUMN_CAMPAIGN_ID + " = ? ";
        String[] selectionArgs = {campaign.getObjectId()};
        // With CONFLICT_IGNORE, a constraint clash returns -1 instead of throwing, and that -1
        // triggers the update below.
        long result = db.insertWithOnConflict(CampaignContract.CampgaignEntry.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (result == -1) {
            // On this path the result is the number of rows changed, for example 1, not a row id.
            // String columns missing from values keep their stored text, while start, end,
            // targetPer, visibility and percent are always overwritten.
            result = db.update(CampaignContract.CampgaignEntry.TABLE_NAME, values,
                    selection, selectionArgs);
        }
        return result;
    }

    public void insertOrUpdate(List<Campaign> campaignList) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // All campaigns are written in one transaction: if any insertOrUpdate throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back every earlier write of
        // the batch.
        db.beginTransaction();
        try {
            for (Campaign campaign : campaignList) {
                insertOrUpdate(db, campaign);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<CampaignEntity> findAll() {
        List<CampaignEntity> list = new ArrayList<CampaignEntity>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] projection = {
                CampaignContract.CampgaignEntry.COLUMN_CAMPAIGN_ID
        };
        // Columns are passed as null so that every column comes back; cursorToEntity reads each
        // column by name and needs all of them.
        Cursor cursor = db.query(CampaignContract.CampgaignEntry.TABLE_NAME, null, null, null, null, null, null);

        while (cursor.moveToNext()){
            CampaignEntity entity = cursorToEntity(cursor);
            list.add(entity);
        }
        cursor.close();
        return list;
    }

    public List<CampaignEntity> findAll(List<Campaign> campaignList) {
        List<CampaignEntity> list = new ArrayList<CampaignEntity>();
        // Returns before touching the database. An empty list would otherwise build the clause
        // "campaignId IN )", because the removal of the last character would delete the "(".
        if (campaignList==null || campaignList.isEmpty()){
            return list;
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] projection = {
                CampaignContract.CampgaignEntry.COLUMN_CAMPAIGN_ID
        };
        String selection = CampaignContract.CampgaignEntry.COLUMN_CAMPAIGN_ID + " IN ";
        StringBuilder selectionSb=new StringBuilder();
        String[] selectionArgs = new String[campaignList.size()];
        int index = 0;
        // Adds one placeholder per campaign. For three campaigns the loop builds "(?,?,?,", and
        // once the trailing comma is removed the clause becomes "campaignId IN (?,?,?)" with the
        // three objectIds as arguments.
        selectionSb.append("(");
        for (Campaign campaign:campaignList){
            selectionSb.append("?");
            selectionSb.append(",");
            // String.valueOf turns a null objectId into the text "null".
            selectionArgs[index++] = String.valueOf(campaign.getObjectId());
        }
        selectionSb.deleteCharAt(selectionSb.length()-1);
        selectionSb.append(")");
        Cursor cursor = db.query(CampaignContract.CampgaignEntry.TABLE_NAME, null, selection+selectionSb.toString(), selectionArgs, null, null, null);

        while (cursor.moveToNext()){
            CampaignEntity entity = cursorToEntity(cursor);
            list.add(entity);
        }
        cursor.close();
        return list;
    }

    protected CampaignEntity cursorToEntity(Cursor cursor) {
        // Columns are read by name through getColumnIndex, so their order in the table does not
        // matter, but each named column must be present in the cursor.
        long rowId = cursor.getLong(cursor.getColumnIndex(CampaignContract.CampgaignEntry._ID));
        String campaignId = cursor.getString(cursor.getColumnIndex(CampaignContract.CampgaignEntry.COLUMN_CAMPAIGN_ID));
        String creativeId = cursor.getString(cursor.getColumnIndex(CampaignContract.CampgaignEntry.COLUMN_CREATIVE_ID));
        long start = cursor.getLong(cursor.getColumnIndex(CampaignContract.CampgaignEntry.COLUMN_START));
        long end = cursor.getLong(cursor.getColumnIndex(CampaignContract.CampgaignEntry.COLUMN_END));
        String scheduling = cursor.getString(cursor.getColumnIndex(CampaignContract.CampgaignEntry.COLUMN_SCHEDULING));
        int targetPer = cursor.getInt(cursor.getColumnIndex(CampaignContract.CampgaignEntry.COLUMN_TARGET_PER));
        String metaData = cursor.getString(cursor.getColumnIndex(CampaignContract.CampgaignEntry.COLUMN_META_DATA));
        String title = cursor.getString(cursor.getColumnIndex(CampaignContract.CampgaignEntry.COLUMN_TITLE));
        String type = cursor.getString(cursor.getColumnIndex(CampaignContract.CampgaignEntry.COLUMN_TYPE));
        int visibility = cursor.getInt(cursor.getColumnIndex(CampaignContract.CampgaignEntry.COLUMN_VISIBILITY));
        String targetEvent = cursor.getString(cursor.getColumnIndex(CampaignContract.CampgaignEntry.COLUMN_TARGET_EVENT));
        int percent = cursor.getInt(cursor.getColumnIndex(CampaignContract.CampgaignEntry.COLUMN_PERCENT));

        // The argument order of create differs from the read order above: targetPer comes before
        // creativeId, and metaData before scheduling.
        return CampaignEntity.create(rowId, campaignId, targetPer, creativeId, start, end, metaData, scheduling, title, type, visibility, targetEvent, percent);
    }

    /**
     * Only string fields can actually be left out. start, end, targetPer, visibility and percent
     * are primitives boxed to non-null values, so their IfNotNull checks always pass and those
     * columns are always written.
     */
    protected ContentValues entityToValues(CampaignEntity entity) {
        NotNullContentValues nonNullValues = new NotNullContentValues();
        nonNullValues.putStringIfNotNull(CampaignContract.CampgaignEntry.COLUMN_CAMPAIGN_ID, entity.getObjectId());
        nonNullValues.putStringIfNotNull(CampaignContract.CampgaignEntry.COLUMN_CREATIVE_ID, entity.getCreativeId());
        nonNullValues.putLongIfNotNull(CampaignContract.CampgaignEntry.COLUMN_START, entity.getStart());
        nonNullValues.putLongIfNotNull(CampaignContract.CampgaignEntry.COLUMN_END, entity.getEnd());
        nonNullValues.putStringIfNotNull(CampaignContract.CampgaignEntry.COLUMN_SCHEDULING, entity.getScheduling());
        nonNullValues.putIntIfNotNull(CampaignContract.CampgaignEntry.COLUMN_TARGET_PER, entity.getTargetPer());
        nonNullValues.putStringIfNotNull(CampaignContract.CampgaignEntry.COLUMN_META_DATA, entity.getMetaData());
        nonNullValues.putStringIfNotNull(CampaignContract.CampgaignEntry.COLUMN_TITLE, entity.getTitle());
        nonNullValues.putStringIfNotNull(CampaignContract.CampgaignEntry.COLUMN_TYPE, entity.getType());
        nonNullValues.putIntIfNotNull(CampaignContract.CampgaignEntry.COLUMN_VISIBILITY, entity.getVisibility());
        nonNullValues.putStringIfNotNull(CampaignContract.CampgaignEntry.COLUMN_TARGET_EVENT, entity.getTargetEvent());
        nonNullValues.putIntIfNotNull(CampaignContract.CampgaignEntry.COLUMN_PERCENT, entity.getPercent());

        return nonNullValues.getValues();
    }

    /**
     * Maps the same columns as entityToValues, but from a parsed Campaign: creativeId comes from
     * getTargetCreativeId and the JSON fields are serialized to text. Because visibility and
     * percent are always written, an update from a new Campaign stores 0 for both unless
     * setVisibility and setPercent were called first.
     */
    protected ContentValues campaignToValues(Campaign campaign) {
        NotNullContentValues nonNullValues = new NotNullContentValues();
        nonNullValues.putStringIfNotNull(CampaignContract.CampgaignEntry.COLUMN_CAMPAIGN_ID, campaign.getObjectId());
        nonNullValues.putStringIfNotNull(CampaignContract.CampgaignEntry.COLUMN_CREATIVE_ID, campaign.getTargetCreativeId());
        nonNullValues.putLongIfNotNull(CampaignContract.CampgaignEntry.COLUMN_START, campaign.getStart());
        nonNullValues.putLongIfNotNull(CampaignContract.CampgaignEntry.COLUMN_END, campaign.getEnd());
        nonNullValues.putStringIfNotNull(CampaignContract.CampgaignEntry.COLUMN_SCHEDULING, campaign.getScheduling());
        nonNullValues.putIntIfNotNull(CampaignContract.CampgaignEntry.COLUMN_TARGET_PER, campaign.getTargetPer());
        nonNullValues.putStringIfNotNull(CampaignContract.CampgaignEntry.COLUMN_META_DATA, campaign.getMetaDataString());
        nonNullValues.putStringIfNotNull(CampaignContract.CampgaignEntry.COLUMN_TITLE, campaign.getTitle());
        nonNullValues.putStringIfNotNull(CampaignContract.CampgaignEntry.COLUMN_TYPE, campaign.getType());
        nonNullValues.putIntIfNotNull(CampaignContract.CampgaignEntry.COLUMN_VISIBILITY, campaign.getVisibility());
        nonNullValues.putStringIfNotNull(CampaignContract.CampgaignEntry.COLUMN_TARGET_EVENT, campaign.getTargetEventString());
        nonNullValues.putIntIfNotNull(CampaignContract.CampgaignEntry.COLUMN_PERCENT, campaign.getPercent());
        return nonNullValues.getValues();
    }

}
