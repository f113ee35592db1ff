/*
 * Builds the parameter map for a session analytics event. It adds the session id, the current page
 * as url and the previous page as referer to the shared base parameters.
 */
package unnamed;

import android.content.Context;

import java.util.Map;

class SessionRequestParams extends BaseRequestParams {

    Map<String, Object> buildParams(String uuid, Context context, long timestamp,
                                           Boolean upgraded,
                                           Boolean newUser,
                                           AnalyticsSession.PageView currentPage,
                                           AnalyticsSession.PageView previousPage,
                                           String sessionId,
                                           String installationId)
    {

        // The duration comes from the current page and stays 0 when there is none.
        long duration = 0;
        if(currentPage!=null) {
            duration = currentPage.getDuration();
        }
        Map<String, Object> params = super.buildBaseParams(uuid, context, timestamp, duration, upgraded, newUser, installationId);
        params.put("sessionId", sessionId);

        if(currentPage==null) {
            // With no current page, a fixed constant string is sent as url, so the key is always
            // present.
            params.put("url", "21a9dc9376034b8a9326aae32dd99e6e");
        }
        else {
            params.put("url", currentPage.getName());
        }

        if(previousPage==null){
            // Likewise, a fixed constant string fills referer when there is no previous page.
            params.put("referer", "8cf1f64d97224f6eba3867b57822f528");
        }
        else {
            params.put("referer",previousPage.getName());
        }

        return params;

    }

}
