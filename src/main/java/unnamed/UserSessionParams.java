/*
 * Builds session request parameters on top of BaseRequestParams, adding a sessionId and the
 * installation's creation time. userCreateTime is the formatted creation time when LCInstallation
 * has one, and 0 otherwise.
 */
package unnamed;

import android.content.Context;

import as.leap.LCInstallation;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSessionParams extends BaseRequestParams {

    /**
     * Base params are built on each call from its own context, key flags, timestamp and
     * installationId.
     */
    Map<String, Object> buildParams(String uuid, Context context, long timestamp,
                                    long duration, Boolean upgraded, Boolean newUser, String sessionId, String installationId) {
        Map<String,Object> baseParams=super.createBaseParams(context,upgraded,newUser,timestamp,installationId);
        Map<String,Object> params=super.createRequestParams(uuid,duration,baseParams);
        params.put("sessionId", sessionId);
        // The 0 written when no creation time is known is the same value addUserCreateTime treats
        // as missing.
        Date createDate=LCInstallation.getCurrentCreatedTime();
        if(createDate!=null){
            params.put("userCreateTime", formatTime(createDate.getTime()));
        }else {
            params.put("userCreateTime", 0);
        }
        return params;
    }

    /**
     * add "userCreateTime" to json if it's not existed
     */
    public void addUserCreateTime(JSONObject jsonObject){
        Date createDate=LCInstallation.getCurrentCreatedTime();
        // optLong returns 0 for an absent or non-numeric field, so both count as missing. A value
        // already set is kept, and nothing is added when no creation time is known.
        if(createDate!=null && jsonObject.optLong("userCreateTime")==0){
            try {
                jsonObject.put("userCreateTime",formatTime(createDate.getTime()));
            } catch (JSONException e) {

            }
        }
    }
}
