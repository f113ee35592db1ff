package unnamed;

import android.text.TextUtils;

import as.leap.LCInstallation;
import as.leap.LeapCloud;
import as.leap.utils.LCUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps the missions under way (start, parent, session, paused time) and builds the record of each
 * step of a mission. A step that does not fit the mission's state gives null: nothing is sent.
 */
public class MissionEvents {

    private static final BaseRequestParams params = new BaseRequestParams();

    /**
     * In the order the missions began; the last one is the current mission.
     */
    private static final Map<String, Mission> missions = new LinkedHashMap<>();

    private static class Mission {
        String parentId;
        String sessionId;
        long startTime;
        long pauseTime;
        long pausedDuration;

        long getDuration(long now) {
            long paused = pausedDuration;
            // A pauseTime of 0 means the mission is not paused.
            if (pauseTime != 0) {
                paused += now - pauseTime;
            }
            // Example: started at 1000, paused from 4000 to 6000, finished at 9000, giving 9000 -
            // 1000 - 2000 = 6000. If the mission is still paused, time up to now counts as paused.
            return now - startTime - paused;
        }
    }

    /**
     * Null when the id is empty or the mission is already under way.
     */
    public static synchronized JSONObject begin(String missionId, String parentMissionId, String sessionId) {
        // A duplicate begin leaves the running mission and its start time unchanged.
        if (TextUtils.isEmpty(missionId) || missions.containsKey(missionId)) {
            return null;
        }
        Mission mission = new Mission();
        mission.parentId = parentMissionId;
        mission.sessionId = sessionId;
        mission.startTime = System.currentTimeMillis();
        missions.put(missionId, mission);
        // A begin record always has duration 0.
        return buildRecord(missionId, mission, "begin", 0, null);
    }

    /**
     * Null when the mission did not begin.
     */
    public static synchronized JSONObject complete(String missionId) {
        return finish(missionId, "complete", null);
    }

    /**
     * Null when the mission did not begin.
     */
    public static synchronized JSONObject fail(String missionId, String reason) {
        return finish(missionId, "failed", reason);
    }

    /**
     * The time until resume does not count in the mission's duration.
     */
    public static synchronized void pause(String missionId) {
        Mission mission = missions.get(missionId);
        // A second pause keeps the first pause time, so the paused span is not shortened.
        if (mission != null && mission.pauseTime == 0) {
            mission.pauseTime = System.currentTimeMillis();
        }
    }

    public static synchronized void resume(String missionId) {
        Mission mission = missions.get(missionId);
        if (mission != null && mission.pauseTime != 0) {
            // Paused spans add up over several pause and resume pairs.
            mission.pausedDuration += System.currentTimeMillis() - mission.pauseTime;
            mission.pauseTime = 0;
        }
    }

    /**
     * The id of the mission that began last and is still under way, or null.
     */
    public static synchronized String getPlatformSource() {
        // LinkedHashMap iterates in insertion order, so the last key is the latest mission begun
        // and not finished.
        String current = null;
        for (String missionId : missions.keySet()) {
            current = missionId;
        }
        return current;
    }

    /**
     * Callers hold the class lock, since every public caller is synchronized.
     */
    private static JSONObject finish(String missionId, String status, String reason) {
        // Removing the mission lets the same id begin again, and a second finish then gives null.
        Mission mission = missions.remove(missionId);
        if (mission == null) {
            return null;
        }
        return buildRecord(missionId, mission, status, mission.getDuration(System.currentTimeMillis()), reason);
    }

    private static JSONObject buildRecord(String missionId, Mission mission, String status, long duration,
                                          String reason) {
        Map<String, Object> record = params.buildBaseParams(LCUtils.getUUID(), LeapCloud.getApplicationContext(),
                System.currentTimeMillis(), duration, null, null, LCInstallation.getCurrentInstallationId());
        record.put("missionId", missionId);
        if (mission.parentId != null) {
            record.put("parentMissionId", mission.parentId);
        }
        // sessionId is put even when null, unlike parentMissionId and reason.
        record.put("sessionId", mission.sessionId);
        record.put("status", status);
        if (reason != null) {
            record.put("reason", reason);
        }
        return new JSONObject(record);
    }
}
