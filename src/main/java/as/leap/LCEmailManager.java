/*
 * Sends an LCEmail by submitting an EmailCommand asynchronously and reporting to the given
 * callback.
 */
package as.leap;

import unnamed.EmailCommand;

public final class LCEmailManager {

    private LCEmailManager(){

    }

    public static void sendEmailByProviderInBackground(LCEmail email, SendEmailCallback callback){
        new EmailCommand(email).submitAsync(callback);
    }

}
