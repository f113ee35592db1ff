package as.leap;

import android.text.TextUtils;

import as.leap.exception.LCExceptionHandler;
import as.leap.utils.FileHandle;
import as.leap.utils.FileHandles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.JsonDecoder;
import unnamed.ObjectEncoder;
import unnamed.ObjectValue;

/**
 * Account stored under _Passport. At most one instance is current: it is cached in currentPassport
 * and persisted in the currentPassport file under the root directory.
 */
@LCClassName("_Passport")
public class  LCPassport extends  AbstractUser  {
     private boolean  isCurrent = false;

    /**
     * These keys are held in fields rather than saved as ordinary object keys; isWritableKey
     * excludes them.
     */
    static final List<String>   RESERVED_KEYS= new ArrayList<String>(Arrays.asList(new String[]{"sessionToken","password", "isNew"}));

    public static LCPassport getCurrentPassport(){
        return getCurrentPassport(null);
    }
    private  static  LCPassport   currentPassport;

    private String password;
    private String sessionToken;
    private boolean isNewUser;
    private boolean passwordChanged;

    /**
     * Gets the currently logged in PassportInfo with a given class type. If there is someone cached on disk, the
     * LCPassport is returned, otherwise null will be returned.
     *
     * @return The currently logged in LCPassport, or null if no such one exists.
      */
    public static synchronized <T extends LCPassport> T getCurrentPassport(Class<T> subClass) {

        //initialized sdk
        LeapCloud.checkInitialized();
        // The cached instance wins unless another class is asked for; then the file is read
        // again into an instance of that class.
        if (currentPassport != null && (subClass == null || subClass.isInstance(currentPassport))) {
            return (T) currentPassport;
        }

        FileHandle currentInfoFile = FileHandles.absolute(LeapCloud.getDataDir(),"currentPassport");
        if(currentInfoFile.exist()){
            JSONObject json = currentInfoFile.tryReadJSONObject();
            // An empty JSON object leaves currentPassport null, so the method returns null.
            if (json.length() > 0) {
                LCPassport newPassport;
                if (subClass != null) {
                    newPassport = create(subClass);
                } else {
                    newPassport = create(LCPassport.class);
                }
                //merge from json
                newPassport.loadFromJson(json);
                newPassport.isCurrent = true;
                currentPassport = newPassport;
            }
        }
        return (T) currentPassport;
    }

    /**
     * Clears out any cached LCPassport info.
     */
    static synchronized void clearCurrentPassport() {
        LeapCloud.checkInitialized();

        // The old instance also loses its token, so isAuthenticated on a stale reference returns
        // false.
        if (null != currentPassport) {
            currentPassport.isCurrent = false;
            currentPassport.sessionToken = null;
        }
        currentPassport = null;
        //remove  PassportInfo
        FileHandle currentSavedFIle = FileHandles.absolute(LeapCloud.getDataDir(),"currentPassport");
        currentSavedFIle.delete();
    }

    static void resetCurrentPassport(){
        currentPassport = null;
    }

    @Override
    void mergeFromServer(JSONObject json, JsonDecoder context, boolean completeData) {
        // sessionToken and isNew are removed from the JSON before the base merge, so they never
        // become ordinary fields.
        if (json.has("sessionToken")) {
            try {
                sessionToken = json.getString("sessionToken");
                json.remove("sessionToken");
            } catch (JSONException e) {
                throw LCExceptionHandler.parseJsonError(e);
            }
        }
        if (json.has("isNew")) {
            try {
                isNewUser = json.getBoolean("isNew");
                json.remove("isNew");
            } catch (JSONException e) {
                throw LCExceptionHandler.parseJsonError(e);
            }
        }
        super.mergeFromServer(json, context, completeData);
    }

    public String getUserName() {
        return  getString("username");
    }

    public void setUserName(String username) {
        put("username", username);
    }

    @Override
    public String getPassword() {
        return password;
    }

   @Override
   public  void    setPassword(String password){
       // Marking the password as changed makes needsSave return true even when no field has
       // changed.
       this.password = password;
       passwordChanged= true;
   }

   @Override
   boolean needsSave(boolean current){
       return  passwordChanged||super.needsSave(current);
   }

    public String getEmail() {
        return  getString("email");
    }

    public void setEmail(String email) {
        put("email", email);
    }


    /**
     * This property will only be present if the LCPassport was returned from login or signUp. This token
     * can be used to make authenticated calls, and once it has been set there is no
     * reason for you to have to interact with it in any way.
     */
    public String getSessionToken() {
        return  sessionToken;
    }

    /**
     * Returns whether or not this LCPassport is currently authenticated. This will be true if the LCPassport
     * is the result of a login or signUp call, or the LCPassport was fetched off disk by getCurrentPassport
     *
     * @return True if this LCPassport is authenticated.
     */
    public boolean isAuthenticated() {
        LCPassport currentUser = getCurrentPassport();
        // True only when this instance has a token and shares its objectId with the current
        // passport. A separate instance with the same id also qualifies.
        return sessionToken!=null&&currentUser!=null
                &&getObjectId()!=null&&getObjectId().equals(currentUser.getObjectId());
    }

    @Override
    JSONObject encodeForSave(ObjectEncoder encoder) {
        JSONObject json = super.encodeForSave(encoder);
        try {
            // An empty or null token is not written.
            if(!TextUtils.isEmpty(sessionToken)){
                json.put("sessionToken",sessionToken);
            }
        } catch (JSONException e) {
            throw new RuntimeException("could not encode value for key: sessionToken");
        }
        return json;
    }

    boolean isCurrentPassport() {
        return  isCurrent;
    }

    /**
     * Saves this as the current passport, clearing the previously stored one if this is not it.
     */
    void saveAsCurrent() {
        // saveCurrent will need change currentPassport.
        synchronized (LCPassport.class) {
            // The flag is cleared before the transient check, so it is reset even when that check
            // throws.
            passwordChanged = false;
            if (isTransient()) {
                throw new IllegalArgumentException("Cannot save a LCPassport until it has been signed up. Call signUp first.");
            }
            // Replacing a different passport clears its token and deletes the stored file before
            // this one is written.
            if (!isCurrentPassport()) {
                clearCurrentPassport();
            }
            currentPassport = this;
            isCurrent = true;
            //persist as the current passport
            saveToDisk("currentPassport");
        }

    }

    /**
     * Whether this passport was freshly signed up or logged in.
     * @return  true if the server marked this passport as new.
     */
    public boolean isNew(){
        return  isNewUser;
    }

    @Override
    public void fillFromJson(JSONObject json, Map<String, ObjectValue> operations) {
        handleSaveResult(json,operations);
        // Any passport filled through this path is reported as new by isNew.
        this.isNewUser=true;
    }

    @Override
    public AbstractUser withFields(JSONObject json,Map<String, ObjectValue> operations) {
        LCPassport passport = (LCPassport) LCObject.fromJson(json, "_Passport", true);
        // A passport built from a server response becomes current immediately and is written to
        // disk.
        passport.saveAsCurrent();
        return passport;
    }

    @Override
    public void handleSaveResult(JSONObject json, Map<String, ObjectValue> operations) {
        //do basic merge work
        super.handleSaveResult(json,operations);
        //save is current
        if(isCurrentPassport()){
            saveAsCurrent();
        }
    }

    @Override
    public void setLoggedIn(boolean loggedIn){
        // Logging in over the current passport clears it. setLoggedIn(false) does nothing.
        if(loggedIn&&isCurrentPassport()){
            clearCurrentPassport();
        }
    }

    @Override
    boolean isWritableKey(String key){
        return super.isWritableKey(key)&&!RESERVED_KEYS.contains(key);
    }

}
