/*
 * Builds requests for the passport account service: register, login, user info, profile update,
 * earning and spending coins, logout, and linking or unlinking an app user. Each constructor fills
 * only the fields its operation needs and then runs validate, which throws if one of them is
 * missing. The operation then decides the URL suffix, the HTTP method, the JSON body and which
 * session token goes into the headers. submit hands the command to the task that runs it, and that
 * task later feeds the reply into parse.
 */
package unnamed;

import android.text.TextUtils;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCInstallation;
import as.leap.LCPassport;
import as.leap.LCUser;
import as.leap.exception.LCException;
import as.leap.exception.LCExceptionHandler;
import com.android.volley.Request;
import as.leap.utils.LCUtils;
import as.leap.utils.Validator;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PassportCommand <T extends LCPassport> extends Command {

    /**
     * Set by the passport constructors; the login, link and unlink constructors leave it null.
     */
    private T passport;

    /**
     * Stays 0 unless the three-argument constructor is used, so an earn or consume built any other
     * way fails checkCoinAmount.
     */
    private int coin;

    /**
     * The account whose session token authorizes link and unlink.
     */
    private LCUser user;

    private String loginId;

    private String password;

    public PassportCommand(Operation action,T passport, int coin) {
        super(action);
        this.passport = passport;
        this.coin=coin;
        validate();
    }
    public PassportCommand(Operation action,T passport) {
        super(action);
        this.passport = passport;
        validate();
    }

    public PassportCommand(Operation action,LCUser user) {
        super(action);
        this.user = user;
        validate();
    }

    public PassportCommand(Operation action,String loginId, String password) {
        super(action);
        this.loginId = loginId;
        this.password = password;
        validate();
    }

    public PassportCommand(Operation action,String loginId, String password,LCUser user) {
        super(action);
        this.loginId = loginId;
        this.password = password;
        this.user = user;
        validate();
    }

    @Override
    public String getRequestBody() {
        if(getRequestMethod()==Request.Method.GET){
            return null;
        }else{
            JSONObject payload=new JSONObject();
            // Register sends the encoded passport fields plus the password and the current install
            // id.
            if(this.isSignUp()){
                payload=passport.encodeForRequest(extractResultMap(passport),AssociationEncoder.getInstance());
                try {
                    payload.put("password",passport.getPassword());
                } catch (JSONException e) {
                    throw LCExceptionHandler.encodeJsonError("password",e);
                }
                try {
                    payload.put("installId",LCInstallation.getCurrentInstallationId());
                } catch (JSONException e) {
                    throw LCExceptionHandler.encodeJsonError("installationIds",e);
                }
            }else if(this.isLogin()||this.isLinkUser()){
                try {
                    payload.put("loginid",loginId);
                } catch (JSONException e) {
                    throw LCExceptionHandler.encodeJsonError("loginId",e);
                }
                try {
                    payload.put("password",password);
                } catch (JSONException e) {
                    throw LCExceptionHandler.encodeJsonError("password",e);
                }
                try {
                    payload.put("installId",LCInstallation.getCurrentInstallationId());
                } catch (JSONException e) {
                    throw LCExceptionHandler.encodeJsonError("installationIds",e);
                }
            }else if(this.isSave()){
                payload=passport.encodeForRequest(extractResultMap(passport),AssociationEncoder.getInstance());
            }else if(this.isEarnCoin()||this.isConsumeCoin()){
                try {
                    payload.put("coin",coin);
                } catch (JSONException e) {
                    throw LCExceptionHandler.encodeJsonError("coin",e);
                }
            }
            return LCUtils.getString(payload);
        }
    }

    @Override
    public String getRequestUrl() {
        String url=getBaseUrl()+"passport/";
        if (this.isSignUp()){
            return url+"register";
        }else if(this.isLogin()){
            return url+"login";
        } else if(this.isInfo()){
            return url+"getUserInfo";
        }else if(this.isSave()){
            // Update addresses the passport by its objectId, which validate requires to be
            // non-empty.
            return url+passport.getObjectId();
        }else if(this.isEarnCoin()){
            return url+"earnAppCoin";
        }else if(this.isConsumeCoin()){
            return url+"consumeAppCoin";
        }else if(this.isLogout()){
            return url+"logout";
        }else if(this.isAppUserInfo()){
            return url+"getAppUserInfo";
        }else if(this.isLinkUser()){
            return url+"appUser/linkInBackground";
        }else if(this.isUnlinkUser()){
            return url+"appUser/unlinkInBackground";
        }
        // An operation not listed falls back to the bare passport path.
        return url;
    }

    @Override
    public void parse(JSONObject jsonObject) throws LCException{
        this.error = Validator.validate(jsonObject);

        // A reply with number 0 means nothing changed. A save turns it into an update failure and
        // a delete into a delete failure.
        if(jsonObject.has("number")&&jsonObject.optInt("number")==0&&this.error==null){
            if(this.isSave()){
                this.error= LCExceptionHandler.updateFailed();
            }else if(this.isDelete()){
                this.error= LCExceptionHandler.deleteFailed();
            }
        }

        if(this.error==null) result=jsonObject;
        checkResponse(result,error);
    }

    @Override
    public Map<String, String> addHeaders(Map<String, String> extraHeaders){
        Map<String, String> headers =super.addHeaders(extraHeaders);

        // The passport's token takes priority whenever the passport is present and authenticated.
        // Otherwise link and unlink use the user's token, which checkUserAuthenticated has already
        // required to be non-empty.
        if (passport!=null&&passport.isAuthenticated()){
            addSessionToken(headers, passport.getSessionToken());
        }else if(this.isLinkUser()||this.isUnlinkUser()){
            addSessionToken(headers,user.getSessionToken());
        }

        return headers;
    }

    @Override
    public int getRequestMethod() {
        if( isInfo() || isLogout() || isAppUserInfo()){
            // GET actions send no body, as getBody returns null for GET.
            return Request.Method.GET;
        }else if(isSave()){
            return Request.Method.PUT;
        }else{
            return Request.Method.POST;
        }
    }

    void validate() {
        // Each branch throws on its first failed check. Operations without a branch pass with no
        // checks.
        if(this.isSignUp()){
            checkPassportNotNull();
            checkPasswordPresent();
            checkEmailPresent();

        }else if(this.isLogin()) {
            checkLoginCredentials();
        }else if(isInfo()||isAppUserInfo()){
            checkPassportNotNull();
            checkAuthenticated();
        }else if(isSave()){
            checkPassportNotNull();
            checkObjectIdPresent();
            checkAuthenticated();
            passport.validateSave();
        }else if(isEarnCoin()||isConsumeCoin()){
            checkPassportNotNull();
            checkObjectIdPresent();
            checkAuthenticated();
            checkCoinAmount();
        }else if(isLogout()){
            // Logout requires that the passport is set and authenticated, because
            // checkAuthenticated reads it directly.
            checkAuthenticated();
        }else if(this.isLinkUser()){
            // Link needs both the credentials to link and a signed-in user.
            checkLoginCredentials();
            checkUserAuthenticated();
        }else if(this.isUnlinkUser()){
            checkUserAuthenticated();
        }

    }

    private void checkLoginCredentials() {
        Validator.assertNotNull(loginId, "LoginId");
        Validator.assertNotNull(password, "Password");
    }

    private void checkUserAuthenticated() {
        Validator.assertNotNull(user, "User");
        if(TextUtils.isEmpty(user.getSessionToken())){
            throw LCExceptionHandler.notAuthenticated();
        }
    }

    private void checkObjectIdPresent() {
        if(TextUtils.isEmpty(passport.getObjectId())){
            throw LCExceptionHandler.missingObjectId();
        }
    }

    private void checkCoinAmount(){
        // Only a positive amount passes: 0 and -5 are both rejected, and 5 is accepted.
        if(coin==0){
            throw new IllegalArgumentException("Coin can not be zero.");
        }else if(coin < 0){
            throw new IllegalArgumentException("Coin can not be negative number.");
        }
    }

    /**
     * Verify current passport if it is authenticated, which means the session is valid.
     *
     */
    private void checkAuthenticated() {
        if(!passport.isAuthenticated()){
            throw LCExceptionHandler.notAuthenticated();
        }
    }

    private void checkPassportNotNull() {
        Validator.assertNotNull(passport, "Passport");
    }

    private void checkPasswordPresent() {
        // The username is checked before the password, so a passport lacking both reports the
        // username.
        checkUsernamePresent();
        Validator.assertNotNull(passport.getPassword(), "Password");
    }

    private void checkUsernamePresent() {
        Validator.assertNotNull(passport.getUserName(), "Username");
    }

    private void checkEmailPresent() {
        Validator.assertNotNull(passport.getEmail(), "Email");
    }

    @Override
    public void submit(final LCCallback callback) {
        if(this.isSignUp()){
            new RegisterPassportCommand(passport, this, callback).execute();
        }else if(this.isLogin()){

            // Login has no passport passed in, so it starts from a blank one that holds only the
            // entered password.
            LCPassport tmpPassport=new LCPassport();
            // LoginTask unwraps the returned master key with this password.
            tmpPassport.setPassword(password);
            new LoginTask<LCPassport>(tmpPassport,this,callback).execute();
        }else if(this.isInfo()){
            new ObjectSaveTask(passport, this, callback).execute();
        }else if(this.isAppUserInfo()){
            LCUser tmpUser=new LCUser();
            new ObjectSaveTask(tmpUser, this, callback).execute();
        }else if(this.isSave()&&(prepareSave(passport,callback))){
            new UpdateObjectCommand(passport, this, callback).execute();
        }else if(this.isEarnCoin()){
            // Earn and consume share one task class, and the URL taken from this command tells
            // them apart.
            new ConsumeCoinCommand(this, callback).execute();
        }else if(this.isConsumeCoin()){
            new ConsumeCoinCommand(this, callback).execute();
        }else if(this.isLogout()){
            new LogOutTask(passport, this, callback).execute();
        }else if(this.isLinkUser()){
            // Link and unlink carry no object, so the task works from this command alone.
            new UpdateObjectCommand(this, callback).execute();
        }else if(this.isUnlinkUser()){
            new UpdateObjectCommand(this, callback).execute();
        }
    }

}
