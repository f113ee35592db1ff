/*
 * In-memory copy of one event table row. EventDao builds it through create and writes it back
 * through entityToValues; rowId is the _ID column, and campaignId ties the event to a campaign.
 */
package as.leap.internal.marketing;

import as.leap.internal.database.BaseEntity;

public class EventEntity extends BaseEntity {
    private long rowId;
    private String eventId;
    private String campaignId;

    /**
     * The argument order matches EventDao.cursorToEntity: row id, then event id, then campaign id.
     */
    public static EventEntity create(long rowId, String eventId, String campaignId) {
        EventEntity eventEntity = new EventEntity();
        eventEntity.rowId = rowId;
        eventEntity.eventId = eventId;
        eventEntity.campaignId = campaignId;
        return eventEntity;
    }

    public long getId() {
        return rowId;
    }

    public void setId(long rowId) {
        this.rowId = rowId;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }
}
