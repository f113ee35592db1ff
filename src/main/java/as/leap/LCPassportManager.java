package as.leap;

import unnamed.PassportCommand;

/**
 * Static entry points only. Each call builds a PassportCommand and reports its result through the
 * callback.
 */
public final class LCPassportManager {

    private LCPassportManager(){
    }

    /**
     * Signs up a new user with a LCPassport. A username and password must be set before calling signUp.
     * <p/>
     * This will create a new LCPassport on the server, and the returned LCPassport object will include
     * a valid sessionToken to correctly handle it.
     *
     * @param info Information to register
     * @param callback the callback to be excuted when completed.
     */
    public static void signUpInBackground(LCPassport info, SignUpCallback callback) {
        new PassportCommand<>(Command.Operation.SIGN_UP,info).submitAsync(callback);
    }

    /**
     * Makes a call to the server to log in.
     * @param identifier username or email
     * @param password the password to login
     * @param callback the callback to be excuted when completed.
     */
    public static void logInInBackground(String identifier,String password,LogInCallback<LCPassport> callback){
        new PassportCommand<>(Command.Operation.LOGIN,identifier,password).submitAsync(callback);
    }

    public static void getInfoInBackground(LCPassport user,GetCallback<LCPassport> callback){
        new PassportCommand<>(Command.Operation.INFO,user).submitAsync(callback);
    }

    public static void getInfoWithAppInBackground(LCPassport user,GetCallback<LCUser> callback){
        new PassportCommand<>(Command.Operation.APP_USER_INFO,user).submitAsync(callback);
    }

    /**
     * Saves this object to the cloud.
     */
    public static void saveInBackground(LCPassport user, final SaveCallback callback) {
        saveWith(user, callback);
    }

    /**
     * Saves this object to the cloud.
     */
    public static void saveInBackground(LCPassport user) {
       // Passes a null callback on, so the save runs with no notification.
       saveInBackground(user,null);
    }

    private static <T extends LCPassport> void saveWith(final T user, final SaveCallback callback) {
        // saveTreeWith is given a factory so that each passport it saves goes out as a
        // PassportCommand SAVE.
        LCDataManager.saveTreeWith(user, callback, new LCDataManager.CommandFactory<T>() {
            @Override
            public Command create(T object) {
                return new PassportCommand<>(Command.Operation.SAVE, object);
            }
        });
    }

    /**
     * amount is passed through as given; no range or sign check happens here.
     */
    public static void earnCoinInBackground(LCPassport user,int amount, EarnCoinCallback callback){
        new PassportCommand<>(Command.Operation.EARN_COIN,user,amount).submitAsync(callback);
    }

    public static void consumeCoinInBackground(LCPassport user,int amount, ConsumeCoinCallback callback){
        new PassportCommand<>(Command.Operation.CONSUME_COIN,user,amount).submitAsync(callback);
    }

    /**
     * Logs out this user.
     */
    public static void logOutInBackground(LCPassport user, LogOutCallback callback) {
        new PassportCommand<>(Command.Operation.LOGOUT,user).submitAsync(callback);
    }

    public static void linkInBackground(String token,String source,LCUser user,SaveCallback callback){
        new PassportCommand<>(Command.Operation.LINK_USER,token,source,user).submitAsync(callback);
    }

    public static void unlinkInBackground(LCUser user,SaveCallback callback){
        new PassportCommand<>(Command.Operation.UNLINK_USER,user).submitAsync(callback);
    }

}
