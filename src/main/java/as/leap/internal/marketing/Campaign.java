/*
 * Holds one marketing campaign parsed from a server JSON object. fromJSON fills the fields, keeps
 * the whole source object as metaData and parses each entry of "creativeList" into a Creative.
 * getMetaDataString and getTargetEventString turn the JSON parts back into text for CampaignDao.
 * matchesEvent and isDuringStartAndEnd decide whether the campaign applies to an event id and to a
 * moment in time. Callers set visibility, percent, valid and the chosen target creative after
 * parsing.
 */
package as.leap.internal.marketing;

import android.text.TextUtils;

import as.leap.LCLog;
import as.leap.utils.LCUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Campaign {
    private static final String TAG = Campaign.class.getName();

    /**
     * Values meant for the visibility field; a new Campaign starts at NOT_TAGGED because int
     * fields default to 0.
     */
    public static final int NOT_TAGGED = 0;
    public static final int VISIBLE_BY_THE_INSTALLATION = 1;
    public static final int INVISIBLE_BY_THE_INSTALLATION = 2;

    /**
     * Stays -1 until setId stores a database row id.
     */
    private long rowId = -1;
    private long start;
    private long end;
    private String scheduling;
    private String title;
    private String objectId;
    private String targetCreativeId;
    private String type; //广告类型
    /**
     * The entire JSON object the campaign was parsed from, not a sub-field of it.
     */
    private JSONObject metaData;
    /**
     * Event ids that trigger the campaign; null when the JSON has no "targetEvent" array.
     */
    private JSONArray targetEvent;
    private Creative targetCreative;
    private List<Creative> creativeList;
    /**
     * Changed only through setIsValid; fromJSON leaves it false.
     */
    private boolean valid=false;
    // 目标控制用户
    private int targetPer;
    //可见性(0:未打标签，1:安装前可见，2:安装前不可见)
    private int visibility;
    private int percent;

    private Date createdAt;
    private Date updatedAt;

    public String getScheduling() {
        return scheduling;
    }

    public String getMetaDataString() {
        if (metaData == null) {
            return null;
        }
        return metaData.toString();
    }

    public String getTargetEventString() {
        if (targetEvent==null){
            return null;
        }
        return targetEvent.toString();
    }

    /**
     * Linear scan of targetEvent. An entry that cannot be read as a string is logged and skipped
     * rather than ending the search, and a null or empty array means no event matches.
     */
    public boolean matchesEvent(String eventID){
        if(targetEvent==null||targetEvent.length()==0){
            return false;
        }
        for (int i=0,size = targetEvent.length();i<size;i++){
            try {
                String tmpEvent = targetEvent.getString(i);
                if(eventID.equals(tmpEvent)){
                    return true;
                }
            } catch (JSONException e) {
                LCLog.e(TAG,"parse target event error",e);
            }
        }
        return false;
    }

    public int getTargetPer() {
        return targetPer;
    }

    public int getVisibility() {
        return visibility;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setIsValid(boolean isValid){
        this.valid=isValid;
    }

    public boolean isValid(){
        return valid;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public String getTargetCreativeId() {
        return targetCreativeId;
    }

    public boolean hasTargetCreative() {
        return !TextUtils.isEmpty(targetCreativeId);
    }

    public boolean hasCreativeList() {
        return creativeList != null && creativeList.size() > 0;
    }

    public List<Creative> getCreativeList() {
        return creativeList;
    }

    /**
     * Keeps targetCreativeId in step with the creative: passing null clears both, so
     * hasTargetCreative then returns false.
     */
    public void setTargetCreative(Creative creative) {
        if (creative == null) {
            targetCreativeId = null;
        } else {
            targetCreativeId = creative.getObjectId();
        }
        targetCreative = creative;
    }

    /**
     * Sets only the id; targetCreative is left unchanged.
     */
    public void setTargetCreativeId(String targetCreativeId) {
        this.targetCreativeId = targetCreativeId;
    }

    public Creative getTargetCreative() {
        return targetCreative;
    }

    public long getId() {
        return rowId;
    }

    public void setId(long id) {
        this.rowId = id;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    /**
     * 判断时间是否在 Start 与 End之内
     *
     * @param timeMills 当前时间
     * @return true在区间内或者没有设置开始及结束时间，false则相反
     */
    public boolean isDuringStartAndEnd(long timeMills) {
        // Both bounds 0 means no window was set; optLong yields 0 for missing keys, so a campaign
        // whose JSON has neither "start" nor "end" is always active.
        if (start == 0 && end == 0) {
            return true;
        }
        // An end of -1 means the campaign never ends. For example, with start 100 and end -1, time
        // 50 is rejected, while 100 and every later time are accepted.
        if (end == -1) {
            if (timeMills >= start) {
                return true;
            }
        } else {
            // Both bounds are inclusive: with start 100 and end 200, times 100 and 200 pass and
            // 201 fails.
            if (timeMills >= start && timeMills <= end) {
                return true;
            }
        }
        return false;
    }

    public String getType() {
        return type;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getTitle() {
        return title;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public static Campaign fromJSON(JSONObject json) {
        Campaign campaign = new Campaign();
        campaign.start = json.optLong("start");
        campaign.end = json.optLong("end");
        campaign.scheduling = json.optString("scheduling");
        campaign.targetPer = json.optInt("targetPer");
        campaign.title = json.optString("title");
        campaign.type = json.optString("type");
        campaign.objectId = json.optString("objectId");
        // Holds a reference to the same json object, so later changes to it show up in
        // getMetaDataString.
        campaign.metaData = json;
        campaign.targetEvent = json.optJSONArray("targetEvent");
        if (json.has("createdAt")){
            String createdAtString = json.optString("createdAt");
            if (createdAtString!=null){
                campaign.createdAt = LCUtils.stringToDate(createdAtString);
            }
        }
        if (json.has("updatedAt")){
            String updatedAtString = json.optString("updatedAt");
            if (updatedAtString!=null){
                campaign.updatedAt = LCUtils.stringToDate(updatedAtString);
            }
        }
        // When only createdAt is present, updatedAt copies it so that both dates are set.
        if (campaign.createdAt!=null&&campaign.updatedAt==null){
            campaign.updatedAt = campaign.createdAt;
        }

        if (json.has("creativeList")) {
            // "creativeList" is a JSON object keyed by creative objectId, and each value is that
            // creative's own JSON.
            JSONObject creativeList = json.optJSONObject("creativeList");
            if (creativeList != null && creativeList.length() > 0) {
                List<Creative> creatives = new ArrayList<Creative>();
                Iterator<String> objectIds = creativeList.keys();
                while (objectIds.hasNext()) {
                    String objectId = objectIds.next();
                    JSONObject jsonObject = creativeList.optJSONObject(objectId);
                    Creative creative = Creative.fromJSON(objectId, jsonObject);
                    // A value that is not a JSON object yields a null creative and is dropped,
                    // whereas a parse error inside a creative throws out of fromJSON.
                    if (creative != null) {
                        creatives.add(creative);
                    }
                }
                // Assigned only when the object has at least one key; otherwise creativeList stays
                // null and hasCreativeList returns false.
                campaign.creativeList = creatives;
            }
        }

        return campaign;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }

    public void setType(String type){
        this.type=type;
    }

}
