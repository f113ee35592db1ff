/*
 * Flat in-memory copy of one campaign table row. CampaignDao.cursorToEntity builds it through
 * create, and entityToValues turns it back into column values. Unlike Campaign, it keeps metaData
 * and targetEvent as the raw JSON text stored in the database and carries no parsed creatives.
 */
package as.leap.internal.marketing;

import as.leap.internal.database.BaseEntity;

public class CampaignEntity extends BaseEntity {
    /**
     * Value of the _ID column read back from the table.
     */
    private long rowId;
    /**
     * The campaign's server objectId, stored in the campaignId column.
     */
    private String objectId;
    private int targetPer;
    private String creativeId;
    private long start;
    private long end;
    /**
     * JSON text of the whole server object the campaign came from.
     */
    private String metaData;
    private String scheduling;
    private String title;
    private String type;
    private int visibility;
    /**
     * JSON array text as produced by Campaign.getTargetEventString; null when the stored column is
     * empty.
     */
    private String targetEvent;
    private int percent;

    /**
     * Takes thirteen values by position, and many neighbours share a type (creativeId, metaData,
     * scheduling, title, type and targetEvent are all String), so two swapped arguments still
     * compile. The order must stay in line with the call in cursorToEntity.
     */
    public static CampaignEntity create(long rowId, String campaignId,
                                        int targetPer,
                                        String creativeId, long start, long end, String metaData, String scheduling, String title, String type, int visibility, String targetEvent, int percent) {
        CampaignEntity entity = new CampaignEntity();
        entity.rowId = rowId;
        entity.objectId = campaignId;
        entity.targetPer = targetPer;
        entity.creativeId = creativeId;
        entity.start = start;
        entity.end = end;
        entity.metaData = metaData;
        entity.scheduling = scheduling;
        entity.title = title;
        entity.type = type;
        entity.visibility = visibility;
        entity.targetEvent = targetEvent;
        entity.percent=percent;
        return entity;
    }

    public int getVisibility() {
        return visibility;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public int getTargetPer() {
        return targetPer;
    }

    public void setTargetPer(int targetPer) {
        this.targetPer = targetPer;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public void setCreativeId(String creativeId) {
        this.creativeId = creativeId;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public String getMetaData() {
        return metaData;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    public String getScheduling() {
        return scheduling;
    }

    public void setScheduling(String scheduling) {
        this.scheduling = scheduling;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getId() {
        return rowId;
    }

    public void setId(long rowId) {
        this.rowId = rowId;
    }

    /**
     * There is no setter for targetEvent; only create sets it.
     */
    public String getTargetEvent() {
        return targetEvent;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }
}
