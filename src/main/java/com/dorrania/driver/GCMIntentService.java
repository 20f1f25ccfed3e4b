/*
 * Receives push-messaging callbacks for the sender id held in Constants. A successful registration
 * stores the id in GlobalCache and then opens the sign-in screen. Incoming message intents are
 * passed whole to NotificationHandler, and error ids are shown to the user through Notification.
 */
package com.dorrania.driver;

import Abstractions.GlobalCache;
import Abstractions.NotificationHandler;

import Utils.Constants;
import Utils.Notification;

import android.content.Context;
import android.content.Intent;

import com.dorrania.driver.activity.SignIn;
import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        super(Constants.SENDER_ID);
    }

    /**
     * Method called on device registered
     **/
    @Override
    protected void onRegistered(Context context, String registrationId) {
        // The id is stored first, so it is already in the cache by the time SignIn is launched.
        GlobalCache.setRegistrationId(registrationId);

        Intent signIn = new Intent(this, SignIn.class);
        // This flag is required because the activity is started from a service rather than from an
        // activity context.
        signIn.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplication().startActivity(signIn);
    }

    /**
     * Method called on device unregistered
     * */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
    }

    /**
     * Method called on Receiving a new message
     * */
    @Override
    protected void onMessage(Context context, Intent intent) {
        new NotificationHandler(context).handle(intent);
    }

    /**
     * Method called on Error
     * */
    @Override
    protected void onError(Context context, String errorId) {
        Notification.displayMessage(context, errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Notification.displayMessage(context, errorId);
        // Returning false tells the library not to retry the failed operation.
        return false;
    }

}
