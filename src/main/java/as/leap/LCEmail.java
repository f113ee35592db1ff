/*
 * Builds a templated email request (template name, optional locale, sender, recipient set and
 * three argument maps for subject, text and html) and turns it into JSON for sending. toJson puts
 * appId, templateName and locale at the top level and nests the sender, recipients and non-empty
 * argument maps in an object stored under "provider". Each JSONException is rethrown through
 * LCExceptionHandler.encodeJsonError, tagged with the field that failed. The setters store the
 * given set or map itself, while addTo and the put methods change whichever collection is held at
 * that moment.
 */
package as.leap;

import android.text.TextUtils;

import as.leap.exception.LCExceptionHandler;
import as.leap.utils.LCUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.MapEncodeStrategy;
import unnamed.ValueEncoder;

public class LCEmail {

    private String templateName;
    private String locale;
    private String from;
    private Set<String> tos = new HashSet<String>();
    private Map<String, Object> subjectArgs = new HashMap<String, Object>();
    private Map<String, Object> textArgs = new HashMap<String, Object>();
    private Map<String, Object> htmlArgs = new HashMap<String, Object>();

    public JSONObject toJson(){
        JSONObject json = new JSONObject();

        try {
            // The application id is read from LeapCloud each time toJson runs, not kept on the
            // email.
            json.put("appId", LeapCloud.getApplicationId());
        } catch (JSONException pe) {
            throw LCExceptionHandler.encodeJsonError("appId",pe);
        }

        try {
            // With org.json a null value removes the key, so an unset template name leaves no
            // "templateName" entry.
            json.put("templateName", templateName);
        } catch (JSONException pe) {
            throw LCExceptionHandler.encodeJsonError("templateName",pe);
        }

        // TextUtils.isEmpty covers null and "", so neither adds a "locale" entry.
        if (!TextUtils.isEmpty(locale)) {
            try {
                json.put("locale", locale);
            } catch (JSONException pe) {
                throw LCExceptionHandler.encodeJsonError("locale",pe);
            }
        }

        // Sender, recipients and arguments collect in this nested object, which is attached to the
        // outer JSON only after all of them are added.
        JSONObject providerJson = new JSONObject();
        try {
            providerJson.put("from", from);
        } catch (JSONException pe) {
            throw LCExceptionHandler.encodeJsonError("from",pe);
        }

        try {
            // Recipients come from a HashSet, so duplicates were already dropped by addTo and
            // their order in the array is not fixed.
            JSONArray recipients = new JSONArray();
            for (String recipient : tos) {
                recipients.put(recipient);
            }
            providerJson.put("to",recipients);
        } catch (JSONException pe) {
            throw LCExceptionHandler.encodeJsonError("to",pe);
        }

        // Each argument map is encoded through ValueEncoder with MapEncodeStrategy and is left out
        // when it has no entries.
        if (LCUtils.isNotNullAndNotEmpty(subjectArgs)) {
            try {
                providerJson.put("subjectArgs", ValueEncoder.encode(subjectArgs, MapEncodeStrategy.getInstance()));
            } catch (JSONException pe) {
                throw LCExceptionHandler.encodeJsonError("subjectArgs",pe);
            }
        }

        if (LCUtils.isNotNullAndNotEmpty(textArgs)) {
            try {
                providerJson.put("textArgs", ValueEncoder.encode(textArgs, MapEncodeStrategy.getInstance()));
            } catch (JSONException pe) {
                throw LCExceptionHandler.encodeJsonError("textArgs",pe);
            }
        }

        if (LCUtils.isNotNullAndNotEmpty(htmlArgs)) {
            try {
                providerJson.put("htmlArgs", ValueEncoder.encode(htmlArgs, MapEncodeStrategy.getInstance()));
            } catch (JSONException pe) {
                throw LCExceptionHandler.encodeJsonError("htmlArgs",pe);
            }
        }

        try {
            json.put("provider",providerJson);
        } catch (JSONException pe) {
            throw LCExceptionHandler.encodeJsonError("provider",pe);
        }

        return json;
    }

    /**
     * get the templateName for current LCEmail.
     *
     * @return
     */
    public String getTemplateName() {

        return templateName;
    }

    /**
     * set the templateName for current LCEmail.
     *
     * @param templateName
     */
    public void setTemplateName(String templateName) {

        this.templateName = templateName;
    }

    /**
     * get the locale of current LCEmail.
     *
     * @return
     */
    public String getLocale() {

        return locale;
    }

    public void setLocale(String locale) {

        this.locale = locale;
    }

    /**
     * to get the sender of current LCEmail.
     * @return
     */
    public String getFrom() {

        return from;
    }

    /**
     * set the sender of current LCEmail.
     * @param from
     */
    public void setFrom(String from) {

        this.from = from;
    }

    /**
     * get all receivers of current LCEmail.
     * @return
     */
    public Set<String> getTos() {

        // Returns the held set itself, so changes the caller makes appear in the next toJson.
        return tos;
    }

    /**
     * set receivers for current LCEmail.
     * @param tos
     */
    public void setTos(Set<String> tos) {

        // Keeps a reference to the given set; with null, both addTo and the recipient loop in
        // toJson throw NullPointerException.
        this.tos = tos;
    }

    /**
     * add a single receiver for current LCEmail.
     * @param to
     */
    public void addTo(String to) {

        this.tos.add(to);
    }


    /**
     *  the subjectArgs for current LCEmail.
     * @return
     */
    public Map<String, Object> getSubjectArgs() {

        return subjectArgs;
    }

    /**
     * set the subjectArgs for LCEmail.
     * @param subjectArgs
     */
    public void setSubjectArgs(Map<String, Object> subjectArgs) {

        // Stores the map by reference, so putSubjectArgs afterwards writes into the caller's map.
        this.subjectArgs = subjectArgs;
    }

    public void putSubjectArgs(String key, Object value) {

        this.subjectArgs.put(key,value);
    }

    /**
     * get the textArgs of current LCEmail.
     * @return
     */
    public Map<String, Object> getTextArgs() {

        return textArgs;
    }

    /**
     * set the textArgs for current LCEmail.
     * @param textArgs
     */
    public void setTextArgs(Map<String, Object> textArgs) {

        // Stores the map by reference, so putTextArgs afterwards writes into the caller's map.
        this.textArgs = textArgs;
    }

    public void putTextArgs(String key, Object value) {

        this.textArgs.put(key,value);
    }

    /**
     * get the htmlArgs of current LCEmail.
     * @return
     */
    public Map<String, Object> getHtmlArgs() {

        return htmlArgs;
    }

    /**
     * set the htmlArgs for current LCEmail.
     * @param htmlArgs
     */
    public void setHtmlArgs(Map<String, Object> htmlArgs) {

        // Stores the map by reference, so putHtmlArgs afterwards writes into the caller's map.
        this.htmlArgs = htmlArgs;
    }

    public void putHtmlArgs(String key, Object value) {

        this.htmlArgs.put(key,value);
    }
}
