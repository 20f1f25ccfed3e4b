/*
 * Listens for three app broadcasts on a map activity: two announce that the customer cancelled the
 * current journey, with or without a charge, and one announces a new cab request, which is queued
 * in the booking orchestrator with the time it arrived. For a cancellation, a prebuilt dialog is
 * shown at once if Home is on top. Otherwise the dialog is stored in cancellationDialog and a
 * status-bar notification with sound is posted, and showCancellationDialogIfPresent shows it
 * later. The charged case first reloads the journey over REST and caches it before alerting.
 */
package com.dorrania.driver.notifications;

import Abstractions.BroadcastHandler;
import Abstractions.GlobalCache;
import Abstractions.RESTAsyncResponseHandler;

import Entity.CabRequestNotification;
import Entity.Journey;

import State.DriverState;

import Utils.EntityDeserializer;
import Utils.RESTClient;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.dorrania.driver.R;
import com.dorrania.driver.abstractions.MapDriverActivity;
import com.dorrania.driver.activity.Home;
import com.dorrania.driver.activity.Receipt;
import com.dorrania.driver.impl.CabBookingOrchestrator;
import com.dorrania.driver.impl.CabRequestController;
import com.loopj.android.http.RequestParams;

import java.util.Date;

public class BroadcastRegistrationManager {


    /**
     * Dialog held back while Home is not on top; both cancellation handlers set it, and only an OK
     * click clears it back to null.
     */
    private AlertDialog cancellationDialog;
    private MapDriverActivity activity;
    private CabRequestController cabRequestController;
    private CabBookingOrchestrator cabBookingOrchestrator;
    private NotificationManager notificationManager;

    public BroadcastRegistrationManager(final MapDriverActivity activity, CabRequestController cabRequestController, CabBookingOrchestrator cabBookingOrchestrator) {
        this.activity = activity;
        this.cabRequestController = cabRequestController;
        this.cabBookingOrchestrator = cabBookingOrchestrator;
        // Fetched once here and reused by every createNotification call.
        this.notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

    }



    public void registerAllHandlers(){
        // Built once per registerAllHandlers call and reused for every matching broadcast. OK
        // hands the cancellation to cabRequestController and drops any pending dialog.
        final AlertDialog handleCustomerJourneyCancellationWithoutChargeDialog = this.createDialog(
                activity.getString(R.string.customer_journey_cancelled_title),
                activity.getString(R.string.customer_journey_cancelled_without_charge_message),
                new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cabRequestController.onCancelRequest();
                        cancellationDialog = null;

                    }
                });

        // OK finishes the map activity, marks the next start as a user-controlled flow, then opens
        // the Receipt screen.
        final AlertDialog handleCustomerJourneyCancellationWithChargeDialog = this.createDialog(
                activity.getString(R.string.customer_journey_cancelled_title),
                activity.getString(R.string.customer_journey_cancelled_with_charge_message),
                new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                        activity.setStartNewActivityAsUserControlledFlow();
                        activity.startActivity(new Intent(activity, Receipt.class));
                        cancellationDialog = null;

                    }
                });

        new BroadcastHandler(activity).handle(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Act only while a request is accepted or the driver has arrived, and the
                // broadcast's requestId matches the cached journey's id. Anything else is dropped.
                if (Home.DRIVER_STATE == DriverState.RequestAccepted || Home.DRIVER_STATE == DriverState.Arrived) {
                    // The finishing and null-journey checks run first, so a missing or non-numeric
                    // requestId only reaches Integer.parseInt, which would throw, once a journey
                    // is cached.
                    if(!activity.isFinishing() && GlobalCache.getJourney() != null && Integer.parseInt(intent.getStringExtra("requestId")) == GlobalCache.getJourney().id) {
                        // Reloads the journey with empty params; the alert fires only in
                        // onSuccess, so if the request fails nothing is shown.
                        new RESTClient().forJourney().forId(GlobalCache.getJourney().id).get(new RequestParams(), new RESTAsyncResponseHandler(activity) {
                            @Override
                            public void onSuccess(String content) {
                                Journey journey = EntityDeserializer.getObjectFor(content, Journey.class);
                                // The cache is replaced before any dialog appears, so whatever
                                // reads GlobalCache after OK sees the server's copy.
                                GlobalCache.setJourney(journey);
                                //TODO: duplicate alert dialogs can be fired here
                                if (Home.isActivityOnTop) {
                                    handleCustomerJourneyCancellationWithChargeDialog.show();
                                } else {
                                    // Kept so showCancellationDialogIfPresent can show it once the
                                    // activity is visible again.
                                    cancellationDialog = handleCustomerJourneyCancellationWithChargeDialog;
                                    createNotification(activity.getString(R.string.customer_journey_cancelled_title), activity.getString(R.string.customer_journey_cancelled_with_charge_message));
                                }
                            }

                        });
                    }
                }
            }
        }, NotificationMessages.CUSTOMER_CANCELLED_JOURNEY_WITH_CHARGE);

        new BroadcastHandler(activity).handle(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Home.DRIVER_STATE == DriverState.RequestAccepted || Home.DRIVER_STATE == DriverState.Arrived) {
                    // Same state, finishing and requestId guard as the charged case, but no
                    // journey reload, since there is no charge to show.
                    if(!activity.isFinishing() && GlobalCache.getJourney() != null && Integer.parseInt(intent.getStringExtra("requestId")) == GlobalCache.getJourney().id) {
                        //TODO: duplicate alert dialogs can be fired here
                        if (Home.isActivityOnTop) {
                            handleCustomerJourneyCancellationWithoutChargeDialog.show();
                        } else {
                            cancellationDialog = handleCustomerJourneyCancellationWithoutChargeDialog;
                            createNotification(activity.getString(R.string.customer_journey_cancelled_title), activity.getString(R.string.customer_journey_cancelled_without_charge_message));
                        }
                    }
                }
            }
        }, NotificationMessages.CUSTOMER_CANCELLED_JOURNEY_WITHOUT_CHARGE);

        new BroadcastHandler(activity).handle(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // No state or journey check here: each broadcast is queued, stamped with the
                // current epoch milliseconds.
                String requestId = intent.getStringExtra("requestId");
                cabBookingOrchestrator.addCabRequestNotification(new CabRequestNotification(requestId, new Date().getTime()));
            }
        }, NotificationMessages.CAB_REQUEST_CREATED);
    }

    /**
     * Plays the default notification sound, then posts a status-bar notification that reopens this
     * activity's class.
     */
    private void createNotification(String title, String message) {

        // Any failure getting or playing the ringtone is swallowed, so the notification below is
        // still posted.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(activity, notification);
            r.play();
        } catch (Exception e) {
            //no need to do anything, this is just to trigger an alert (sound only)
        }

        // Targets the activity's own class with FLAG_ACTIVITY_BROUGHT_TO_FRONT, so a tap returns
        // to it.
        Intent intent = new Intent(activity, activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        PendingIntent pIntent = PendingIntent.getActivity(activity, 0, intent, 0);

        Notification notification = new Notification(R.drawable.notifiaction_icon,
                title,
                System.currentTimeMillis());
        notification.setLatestEventInfo(activity, title,
                message,
                pIntent);
        // Auto-cancel removes the notification from the bar once it is tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // Uses CabRequestController's NOTIFICATION_ID, so cancel-then-notify replaces whatever is
        // posted under that id, including ones posted by that class.
        notificationManager.cancel(CabRequestController.NOTIFICATION_ID);
        notificationManager.notify(CabRequestController.NOTIFICATION_ID, notification);
    }

    /**
     * Shows the deferred dialog if any. The field is cleared only by the OK click, so calling this
     * again before OK shows the same dialog again.
     */
    public void showCancellationDialogIfPresent(){
        if(cancellationDialog != null){
            cancellationDialog.show();
        }
    }


    /**
     * Not cancelable, so back or an outside touch cannot dismiss it, and the OK listener is the
     * only way out.
     */
    private AlertDialog createDialog(String title, String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNeutralButton("OK", onClickListener)
                .create();
        return alertDialog;
    }




}
