/*
 * Runs one cab request on the driver's map screen, from an incoming offer to pickup or
 * cancellation. An offer shows a 15-second countdown; tapping anywhere on the map accepts it,
 * while timeout, the decline button or a failed accept call returns the driver to waiting. After
 * acceptance the driver marks arrival, which starts a customer no-show countdown, then either
 * confirms the customer or cancels. Progress is shared through Home.DRIVER_STATE, GlobalCache and
 * a start time kept in driver preferences. setUpEventHandlers must wire the buttons, and
 * startCustomerRequest or handleCreatedState must set the orchestrator before any path that
 * returns the driver to waiting.
 */
package com.dorrania.driver.impl;

import Abstractions.DecisionMessageBox;
import Abstractions.GlobalCache;
import Abstractions.NeutralMessageBox;
import Abstractions.RESTAsyncResponseHandler;

import Entity.CabRequest;
import Entity.Coordinate;
import Entity.Duration;
import Entity.ErrorResponse;
import Entity.Journey;
import Entity.Location;

import State.CancelledJourneyReason;
import State.DriverState;

import Utils.EntityDeserializer;
import Utils.Helper;
import Utils.MapHelper;
import Utils.ParamsBuilder;
import Utils.RESTClient;
import Utils.SecurePreferences;
import Utils.SecureVault;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrania.driver.R;
import com.dorrania.driver.abstractions.MapDriverActivity;
import com.dorrania.driver.activity.Home;
import com.dorrania.driver.activity.SecurityCode;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Date;

public class CabRequestController {

    /**
     * One id is used both to post and to cancel the request notification, so accept, decline and
     * createNotification all refer to the same entry.
     */
    public static int NOTIFICATION_ID = 123456;

    /**
     * Stored by startCustomerRequest or handleCreatedState. Its startTimer is called whenever the
     * driver goes back to waiting for requests.
     */
    private CabBookingOrchestrator cabBookingOrchestrator;
    /**
     * Created by startCustomerRequest. declineCustomer cancels it unconditionally, so declining
     * expects a request to have been started first.
     */
    private CountDownTimer customerAcceptTimer;
    private MapController mapController;
    private MapDriverActivity activity;
    private NotificationManager notificationManager;
    private SecurePreferences driverPreferences;
    private GoogleMap mMap;
    /**
     * Set when a request is accepted or restored in handleCreatedState, and not updated on
     * arrival. It is subtracted from new Date().getTime(), so it is read as a millisecond
     * timestamp. The cancel header uses it to pick which cancellation dialog to show.
     */
    private long startTime ;
    /**
     * Stays null until onDriverArrived builds it, which is why onCancelRequest checks for null
     * before cancelling it.
     */
    private CountDownTimer customerNoShowTimer;
    /**
     * True while the calling interface is open and false once it is closed or a new request
     * starts.
     */
    private boolean toggleMoreOptionsButton = false;
    /**
     * Set by onDriverArrived. It makes the options handlers restore or hide the customer-arrived
     * panel.
     */
    private boolean isCustomerArrived = false;
    /**
     * True from acceptance until arrival is confirmed, while the driver-arrived panel is the
     * active one. iv_more_options checks isCustomerArrived first, so that flag wins if both are
     * true.
     */
    private boolean isDriverArrived = false;



    /**
     * Keeps the activity, map controller and map for all later UI work. It fetches the
     * notification service once, and loads the driver preferences that hold the start time and the
     * journey-in-progress key.
     */
    public CabRequestController(MapDriverActivity activity,MapController mapController,GoogleMap map) {
        this.activity = activity;
        this.mapController = mapController;
        this.mMap = map;
        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        driverPreferences = new SecureVault(activity).getDriverPreference();
    }

    /**
     * Moves the driver into CheckingRequest, caches the request and requests an ETA
     * asynchronously. It then places the customer on the map, arms the accept countdown and the
     * tap-to-accept listener, swaps the panels, and only then alerts the driver.
     */
    public void startCustomerRequest(final CabRequest cabRequest,CabBookingOrchestrator cabBookingOrchestrator){
        Home.DRIVER_STATE = DriverState.CheckingRequest;
        this.cabBookingOrchestrator = cabBookingOrchestrator;
        GlobalCache.setCabRequest(cabRequest);
        setETA(cabRequest.location);
        mapController.addCustomerOnMap(cabRequest.location,cabRequest.customerId);
        // Zoom gestures stay off while the offer is pending; they are re-enabled on accept and on
        // decline.
        mapController.setZoomGesturesEnabled(false);
        activity.findViewById(R.id.customer_details_layout).setVisibility(View.VISIBLE);
        toggleMoreOptionsButton = false;
        isCustomerArrived = false;


        // Fifteen one-second ticks. For example, at millisUntilFinished 14000 the header shows
        // "14" in the accept message; integer division means 14999 also shows 14. When the
        // countdown ends without acceptance, the request is declined.
        customerAcceptTimer = new CountDownTimer(15000,1000){
            @Override
            public void onTick(long millisUntilFinished) {
                String message = String.format(activity.getString(R.string.tv_s_header_accept_message),Long.toString(millisUntilFinished/1000));
                ((TextView) activity.findViewById(R.id.tv_header_message)).setText(message);
            }
            @Override
            public void onFinish() {
                declineCustomer();
            }
        };
        customerAcceptTimer.start();


        // A single tap anywhere on the map accepts the offer, so the listener is removed on its
        // first call.
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {

                mapController.setZoomGesturesEnabled(true);
                notificationManager.cancel(CabRequestController.NOTIFICATION_ID);
                // Removing the listener first stops a second tap from sending another accept call
                // while the first is in flight.
                mMap.setOnMapClickListener(null);
                // Stops the countdown so its onFinish cannot decline a request that has just been
                // accepted.
                customerAcceptTimer.cancel();
                //set the menu visibility to GONE
                activity.findViewById(R.id.menu_button).setVisibility(View.GONE);
                final ProgressDialog progressDialog = ProgressDialog.show(activity,"",activity.getString(R.string.loading_please),false,false);
                // A GET to the accept endpoint for this request id. The progress dialog is modal
                // and not cancellable, and it is closed in both callbacks.
                new RESTClient().forDriver().forCabAcceptRequest(cabRequest.id).get(new RequestParams(),new RESTAsyncResponseHandler(activity){
                    @Override
                    public void onSuccess(String s) {
                        //read the Journey object
                        GlobalCache.setJourney(EntityDeserializer.getObjectFor(s,Journey.class));
                        // Swaps the offer UI for the accepted UI: decline and countdown are
                        // hidden, and the driver-arrived button and cancel header are shown.
                        // handleCreatedState repeats the same layout when restoring.
                        activity.findViewById(R.id.ll_header_message).setVisibility(View.GONE);
                        activity.findViewById(R.id.ll_btn_decline_customer).setVisibility(View.GONE);
                        activity.findViewById(R.id.iv_more_options).setVisibility(View.GONE);
                        activity.findViewById(R.id.ll_driver_arrived).setVisibility(View.VISIBLE);
                        activity.findViewById(R.id.btn_more_options).setVisibility(View.VISIBLE);
                        isDriverArrived = true;
                        activity.findViewById(R.id.ll_header_cancel).setVisibility(View.VISIBLE);
                        ((TextView) activity.findViewById(R.id.tv_header_message_cancel)).setText(activity.getText(R.string.cancel));
                        // Stores the acceptance time and reads it back into startTime, so the
                        // cancel header measures elapsed minutes from this moment.
                        driverPreferences.putStartTime();
                        startTime  = driverPreferences.getStartTime();
                        progressDialog.cancel();
                        Home.DRIVER_STATE = DriverState.RequestAccepted;
                        // Marks a journey as in progress in the vault; onCancelRequest removes
                        // this key again.
                        new SecureVault(activity).getDriverPreference().putJourneyInProgressKey();
                    }
                    @Override
                    public void onFailure(Throwable throwable, String errorMessage) {
                        String displayMessage;
                        // Uses the server's error message when the body parses as an
                        // ErrorResponse, otherwise a generic retry text. The menu is restored and
                        // the request declined, so the driver returns to waiting.
                        ErrorResponse errorResponse = EntityDeserializer.getObjectFor(errorMessage,ErrorResponse.class);
                        if(errorResponse == null){
                            displayMessage = activity.getString(R.string.try_again_message);
                        }else{
                            displayMessage = errorResponse.message;
                        }
                        Toast.makeText(activity,displayMessage,Toast.LENGTH_LONG).show();
                        activity.findViewById(R.id.menu_button).setVisibility(View.VISIBLE);
                        progressDialog.cancel();
                        declineCustomer();
                    }
                });
            }
        });

        // Hides the duty toggles and option panels while the offer is pending, leaving only the
        // countdown header and the decline button.
        activity.findViewById(R.id.ll_off_duty).setVisibility(View.GONE);
        activity.findViewById(R.id.ll_on_duty).setVisibility(View.GONE);
        activity.findViewById(R.id.ll_header_message).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.ll_btn_decline_customer).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.btn_more_options).setVisibility(View.GONE);
        activity.findViewById(R.id.ll_calling_interface).setVisibility(View.GONE);
        activity.findViewById(R.id.iv_more_options).setVisibility(View.GONE);


        // Runs last, so the sound and notification come after the offer UI is fully shown.
        createNotification();
    }
    /**
     * Plays the default notification sound for every request. It posts a system notification only
     * when the home screen is not on top.
     */
    private void createNotification() {
        //Play sound for new request
        try {
            Uri notification = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(activity, notification);
            // Any exception while fetching or playing the ringtone is ignored, so the notification
            // step still runs.
            r.play();
        } catch (Exception e) {
        }

        if (!Home.isActivityOnTop) {

            // Tapping the notification reopens this activity's class; FLAG_AUTO_CANCEL removes the
            // entry once tapped.
            Intent notificationIntent = new Intent(activity, activity.getClass());
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            PendingIntent pIntent = PendingIntent.getActivity(activity, 0,
                    notificationIntent, 0);

            Notification notification = new Notification(R.drawable.notifiaction_icon,
                    activity.getText(R.string.new_cab_request_title), System.currentTimeMillis());
            notification.setLatestEventInfo(activity,
                    activity.getText(R.string.new_cab_request_title),
                    activity.getText(R.string.new_cab_request_message),
                    pIntent);

            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(CabRequestController.NOTIFICATION_ID, notification);
        }
    }
    /**
     * Sends an asynchronous routing GET and, on success, shows the ETA label followed by the
     * duration's display text. On failure nothing happens, and the ETA view keeps its current
     * visibility.
     */
    private void setETA(final Location location){
        new RESTClient().forRouting().forETA().get(getETAParams(location), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String s) {
                Duration duration = EntityDeserializer.getObjectFor(s,Duration.class);
                activity.findViewById(R.id.rl_tv_eta).setVisibility(View.VISIBLE);
                ((TextView) activity.findViewById(R.id.tv_eta)).setText(activity.getString(R.string.toast_eta) + " " + duration.displayText);
            }
            @Override
            public void onFailure(Throwable throwable, String s) {

            }
        });
    }
    /**
     * Builds the ETA query with the customer's location as origin and the driver's position as
     * destination. When the map has no my-location fix, the coordinate from MapHelper.getLocation
     * is used instead.
     */
    private RequestParams getETAParams(Location originLocation){
        android.location.Location myLocation = mMap.getMyLocation();
        double destinationLatitude;
        double destinationLongitude;
        if(myLocation != null){
            destinationLatitude = myLocation.getLatitude();
            destinationLongitude = myLocation.getLongitude();
        }else{
            Coordinate mapCentreLocation = MapHelper.getLocation(activity);
            destinationLatitude = mapCentreLocation.latitude;
            destinationLongitude = mapCentreLocation.longitude;
        }

        return new ParamsBuilder()
                .add("origin_lat",Double.toString(originLocation.latitude))
                .add("origin_lon",Double.toString(originLocation.longitude))
                .add("destination_lat",Double.toString(destinationLatitude))
                .add("destination_lon",Double.toString(destinationLongitude))
                .getParams();
    }

    /**
     * Undoes a pending offer: it clears the notification, countdown and tap listener, re-enables
     * zoom, removes the customer marker and restarts the orchestrator's timer. It then puts the
     * driver back in WaitingForRequests. It is reached from the countdown's end, the decline
     * button and a failed accept.
     */
    private void declineCustomer() {
        notificationManager.cancel(CabRequestController.NOTIFICATION_ID);
        customerAcceptTimer.cancel();
        mMap.setOnMapClickListener(null);
        mapController.setZoomGesturesEnabled(true);
        activity.findViewById(R.id.customer_details_layout).setVisibility(View.GONE);
        mapController.removeCustomerFromMap();
        cabBookingOrchestrator.startTimer();
        Home.DRIVER_STATE = DriverState.WaitingForRequests;

        activity.findViewById(R.id.ll_off_duty).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.ll_header_message).setVisibility(View.GONE);
        activity.findViewById(R.id.rl_tv_eta).setVisibility(View.GONE);

    }

    /**
     * Attaches the click handlers for every control in the request flow. Calling it again replaces
     * each listener, which also restores the customer-arrived listener that is removed after
     * confirmation.
     */
    public void setUpEventHandlers(){
        activity.findViewById(R.id.iv_more_options).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the calling interface and shows the panel for the current phase again:
                // customer-arrived if that flag is set, otherwise driver-arrived if that flag is
                // set.
                activity.findViewById(R.id.ll_calling_interface).setVisibility(View.GONE);
                activity.findViewById(R.id.iv_more_options).setVisibility(View.GONE);
                activity.findViewById(R.id.btn_more_options).setVisibility(View.VISIBLE);
                toggleMoreOptionsButton = false;

                if(isCustomerArrived){
                    activity.findViewById(R.id.ll_customer_arrived).setVisibility(View.VISIBLE);
                } else if(isDriverArrived){
                    activity.findViewById(R.id.ll_driver_arrived).setVisibility(View.VISIBLE);
                }

            }
        });
        activity.findViewById(R.id.btn_more_options).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the calling interface and hides the active phase panel. Without
                // isCustomerArrived, the driver-arrived panel is the one hidden.
                activity.findViewById(R.id.ll_calling_interface).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.btn_more_options).setVisibility(View.GONE);
                activity.findViewById(R.id.iv_more_options).setVisibility(View.VISIBLE);
                if(isCustomerArrived){
                    activity.findViewById(R.id.ll_customer_arrived).setVisibility(View.GONE);
                }else{
                    activity.findViewById(R.id.ll_driver_arrived).setVisibility(View.GONE);
                }
                toggleMoreOptionsButton = true;

            }
        });
        activity.findViewById(R.id.btn_decline_customer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                declineCustomer();
            }
        });

        activity.findViewById(R.id.btn_driver_arrived).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ProgressDialog progressDialog =
                        ProgressDialog.show(activity,
                                "",activity.getString(R.string.updating_journey_status),false,false);
                // Posts status ARRIVED for the current journey. The server's Journey response
                // replaces the cached one.
                RequestParams params = new ParamsBuilder().add("status","ARRIVED").getParams();

                new RESTClient().forJourney().forSetJourneyStatus().post(params,new RESTAsyncResponseHandler(activity,progressDialog){
                    @Override
                    public void onSuccess(String messageBody) {

                        GlobalCache.setJourney(EntityDeserializer.getObjectFor(messageBody, Journey.class));
                        progressDialog.cancel();
                        // Resets the stored start time to the arrival moment, so onDriverArrived
                        // starts a full ten-minute no-show countdown: elapsed 0 minutes gives 10 −
                        // 0.
                        driverPreferences.putStartTime();
                        onDriverArrived();
                    }
                    @Override
                    public void onFailure(Throwable error, String errorMessage) {
                        // Reattaches every handler before the base failure handling runs.
                        setUpEventHandlers();
                        super.onFailure(error,errorMessage);
                    }
                });

            }
        });

        activity.findViewById(R.id.btn_customer_arrived).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation. On yes it sends an off-duty GET whose result is not acted
                // on, removes this listener so a second click does nothing, and opens
                // SecurityCode. It then cancels the no-show timer, sets JourneyStarted and
                // finishes this activity.
                DecisionMessageBox decisionMessageBox = new DecisionMessageBox(activity);
                decisionMessageBox.show(activity.getText(R.string.confirm).toString(),
                        activity.getText(R.string.confirm_message),
                        activity.getText(R.string.yes),
                        activity.getText(R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                //set driver offline
                                new RESTClient().forDriver().forOffDuty().get(new RequestParams(), new RESTAsyncResponseHandler(activity) {
                                    @Override
                                    public void onSuccess(String s) {

                                    }
                                    @Override
                                    public void onFailure(Throwable error, String errorMessage) {

                                    }
                                });

                                //Stop driver from clicking more than once
                                activity.findViewById(R.id.btn_customer_arrived).setOnClickListener(null);
                                //continue to the Enter Security code activity.
                                activity.setStartNewActivityAsUserControlledFlow();
                                // The click is only reachable after onDriverArrived has shown the
                                // customer-arrived panel, and that method is also where
                                // customerNoShowTimer is created.
                                activity.startActivity(new Intent(activity, SecurityCode.class));
                                customerNoShowTimer.cancel();
                                Home.DRIVER_STATE = DriverState.JourneyStarted;
                                activity.finish();

                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

            }
        });

        activity.findViewById(R.id.ll_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //check if telephony is available
                if (Helper.isTelephonySupported(activity)) {
                    activity.setStartNewActivityAsUserControlledFlow();
                    // Dials the customer's trimmed mobile number with ACTION_CALL. Without
                    // telephony, a dialog shows the number for manual dialling instead.
                    activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + GlobalCache.getCustomer().mobileNumber.trim())));
                } else {
                    //Tells the user that telephony is not available, with the number to phone manually.
                    NeutralMessageBox messageBox = new NeutralMessageBox();
                    messageBox.show(activity, activity.getString(R.string.telephony_not_available_title), activity.getString(R.string.telephony_not_available_message) + "\n" +
                            activity.getString(R.string.customer_contact_label) + GlobalCache.getCustomer().mobileNumber);
                }
            }
        });


        activity.findViewById(R.id.ll_sms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //check if telephony is available
                if (Helper.isTelephonySupported(activity)) {
                    activity.setStartNewActivityAsUserControlledFlow();
                    // Opens an sms: URI for the trimmed number. The fallback dialog here does not
                    // include the number.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + GlobalCache.getCustomer().mobileNumber.trim())));
                } else {
                    //Tells the user that telephony is not available.
                    NeutralMessageBox messageBox = new NeutralMessageBox();
                    messageBox.show(activity, activity.getString(R.string.telephony_not_available_title), activity.getString(R.string.telephony_not_available_message));
                }
            }
        });
        activity.findViewById(R.id.tv_header_message_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //show cancellation dialogue

                long currentJourneyTime = (new Date().getTime() - startTime)/60000%60;

                boolean potentialWaitingTimeCharge;

                if(currentJourneyTime>=2){
                    potentialWaitingTimeCharge = true;
                }else{
                    potentialWaitingTimeCharge = false;
                }

                // Two or more minutes: the dialog uses the rating message, and the cancel request
                // carries the DRIVER_CANCELLED_AFTER_TWO_MINUTES reason.
                if(potentialWaitingTimeCharge){
                    DecisionMessageBox decisionMessageBox = new DecisionMessageBox(activity);
                    decisionMessageBox.show(activity.getText(R.string.confirm), activity.getText(R.string.customer_can_rate_driver_message), activity.getText(R.string.yes),
                            activity.getText(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    RequestParams requestParams = new ParamsBuilder().add("cancellationReason",CancelledJourneyReason.DRIVER_CANCELLED_AFTER_TWO_MINUTES).getParams();

                                    // Both branches post to the same without-charge endpoint for
                                    // the cached driver. Only a successful response clears the
                                    // journey through onCancelRequest; failures go to the base
                                    // handler.
                                    new RESTClient().forDriver().forCancelJourneyWithoutCharge(GlobalCache.getDriver().id).post(requestParams, new RESTAsyncResponseHandler(activity) {
                                        @Override
                                        public void onSuccess(String s) {

                                            onCancelRequest();
                                        }
                                    });
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,int which) {
                                }
                            });
                }else{
                    DecisionMessageBox decisionMessageBox = new DecisionMessageBox(activity);
                    decisionMessageBox.show(activity.getText(R.string.confirm).toString(), activity.getText(R.string.customer_will_not_rate_driver_message), activity.getText(R.string.yes),
                            activity.getText(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Under two minutes no reason is sent, only empty params.
                                    new RESTClient().forDriver().forCancelJourneyWithoutCharge(GlobalCache.getDriver().id).post(new RequestParams(), new RESTAsyncResponseHandler(activity) {
                                        @Override
                                        public void onSuccess(String s) {
                                            //cancel further processing of journey
                                            onCancelRequest();
                                        }
                                    });
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                }
            }
        });
    }

    /**
     * Switches to the customer-arrived phase and shows its panel. It then arms the no-show
     * countdown, based on how long ago the stored start time was recorded.
     */
    private void onDriverArrived() {
        isDriverArrived=false;
        isCustomerArrived = true;


        activity.findViewById(R.id.ll_driver_arrived).setVisibility(View.GONE);
        activity.findViewById(R.id.ll_customer_arrived).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.btn_more_options).setVisibility(View.VISIBLE);
        // Elapsed whole minutes modulo 60, turned into minutes left out of ten. For example, 3
        // elapsed gives 7, so the timer runs 420000 ms; 10 or more elapsed gives 0, so it ends
        // almost at once.
        long startCount = (new Date().getTime() - driverPreferences.getStartTime())/60000%60;

        if(startCount>9){
            startCount = 0;
        }else{
            startCount = 10-startCount;
        }

        // Ticks do nothing; only the end matters. It reveals the no-show header and attaches its
        // click handler.
        customerNoShowTimer = new CountDownTimer(startCount*60*1000, 1000) {
            @Override
            public void onTick(long ticks) {}
            @Override
            public void onFinish() {
                activity.findViewById(R.id.ll_header_customer_no_show).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.tv_header_message_customer_no_show).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DecisionMessageBox decisionMessageBox = new DecisionMessageBox(activity);
                        // After confirmation, posts a cancel-with-charge request for the cached
                        // driver behind a modal progress dialog. Only success clears the journey
                        // via onCancelRequest.
                        decisionMessageBox.show(activity.getText(R.string.customer_no_show_cancellation_title).toString(),
                                activity.getText(R.string.customer_no_show_cancellation_message).toString(),
                                activity.getText(R.string.yes),
                                activity.getText(R.string.no),
                                new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        final ProgressDialog progressDialog = ProgressDialog.show(activity,"",activity.getString(R.string.cancel_journey),false,false);
                                        new RESTClient().forDriver().forCancelJourneyWithCharge(GlobalCache.getDriver().id).post(new RequestParams(), new RESTAsyncResponseHandler(activity,progressDialog) {
                                            @Override
                                            public void onSuccess(String s) {
                                                progressDialog.cancel();
                                                onCancelRequest();
                                            }
                                        });
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,int which) {
                                    }
                                });
                    }
                });
            }
        };

        customerNoShowTimer.start();
    }

    /**
     * Ends the current journey locally: it clears the cached journey, tap listener and customer
     * marker, restarts the orchestrator's timer and sets WaitingForRequests. It then resets every
     * request panel and removes the journey-in-progress key. The no-show timer is cancelled only
     * if onDriverArrived has created it.
     */
    public void onCancelRequest(){

        GlobalCache.setJourney(null);
        mMap.setOnMapClickListener(null);
        mapController.removeCustomerFromMap();
        cabBookingOrchestrator.startTimer();
        Home.DRIVER_STATE = DriverState.WaitingForRequests;

        if(customerNoShowTimer != null){
            customerNoShowTimer.cancel();
        }

        //update the UI
        activity.findViewById(R.id.ll_off_duty).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.ll_header_cancel).setVisibility(View.GONE);
        activity.findViewById(R.id.ll_header_customer_no_show).setVisibility(View.GONE);
        activity.findViewById(R.id.customer_details_layout).setVisibility(View.GONE);
        activity.findViewById(R.id.ll_driver_arrived).setVisibility(View.GONE);
        activity.findViewById(R.id.ll_customer_arrived).setVisibility(View.GONE);
        activity.findViewById(R.id.rl_tv_eta).setVisibility(View.GONE);
        activity.findViewById(R.id.menu_button).setVisibility(View.VISIBLE);
        new SecureVault(activity).getDriverPreference().removeJourneyInProgressKey();
    }



    /**
     * Restores the accepted-but-not-arrived screen from the cached journey, so GlobalCache must
     * already hold a Journey. It mirrors the accept-success layout but creates no accept countdown
     * or map listener. It reads the stored start time rather than writing a new one, so the cancel
     * check still measures from the original acceptance.
     */
    public void handleCreatedState(CabBookingOrchestrator cabBookingOrchestrator){
        this.cabBookingOrchestrator = cabBookingOrchestrator;
        Journey journey = GlobalCache.getJourney();
        setETA(journey.pickUpLocation);
        mapController.addCustomerOnMap(journey.pickUpLocation,journey.customerId);
        activity.findViewById(R.id.customer_details_layout).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.menu_button).setVisibility(View.GONE);
        activity.findViewById(R.id.ll_off_duty).setVisibility(View.GONE);
        activity.findViewById(R.id.ll_on_duty).setVisibility(View.GONE);
        activity.findViewById(R.id.ll_calling_interface).setVisibility(View.GONE);
        activity.findViewById(R.id.ll_header_message).setVisibility(View.GONE);
        activity.findViewById(R.id.ll_btn_decline_customer).setVisibility(View.GONE);
        activity.findViewById(R.id.iv_more_options).setVisibility(View.GONE);
        activity.findViewById(R.id.ll_driver_arrived).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.btn_more_options).setVisibility(View.VISIBLE);
        isDriverArrived = true;
        activity.findViewById(R.id.ll_header_cancel).setVisibility(View.VISIBLE);
        ((TextView) activity.findViewById(R.id.tv_header_message_cancel)).setText(activity.getText(R.string.cancel));
        startTime  = driverPreferences.getStartTime();
    }

    /**
     * Restores the arrived phase. onDriverArrived reads the stored start time, so a resumed
     * no-show countdown covers only the minutes that remain.
     */
    public void handleArrivedState(){
        onDriverArrived();
    }

}
