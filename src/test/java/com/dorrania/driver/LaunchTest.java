/*
 * Robolectric tests of the launch path and of push handling. The first three build SplashScreen
 * under different conditions: a stored GCM registration id, no active network, or a registration
 * error sent back through GCMIntentService. Each then checks the service, activity, dialog or text
 * that follows. The last test registers one receiver through BroadcastHandler, feeds push intents
 * to GCMIntentService and checks the extras of the local broadcasts. The tests share the
 * application's shadow queues of started services and activities, and GlobalCache.
 */
package com.dorrania.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import Abstractions.BroadcastHandler;
import Abstractions.GlobalCache;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.*;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.TextView;

import com.dorrania.driver.activity.SignIn;
import com.dorrania.driver.activity.SplashScreen;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class LaunchTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    // A device already registered with GCM goes straight to SignIn with its id cached.
    @Test
    public void registeredDeviceOpensSignIn() {
        // The id is written before SplashScreen is built, because the splash screen decides
        // between registering and moving on as it starts.
        app.getSharedPreferences("com.google.android.gcm", 0).edit().putString("regId", "reg-42").commit();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // getNextStartedService takes from the shadow's queue; null means the splash screen
        // requested no registration.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(SignIn.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals("reg-42", GlobalCache.getRegistrationId());
        assertTrue(splash.isFinishing());
    }

    // Offline, the no-internet dialog's button opens the wireless settings.
    @Test
    public void offlineShowsDialogOpeningWirelessSettings() {
        // A null active network makes the device read as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.wifi_disabled), shadowOf(dialog).getMessage().toString());
        // Offline, no registration service is started either; only the dialog appears.
        assertNull(shadowOf(app).getNextStartedService());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The check of the started activity comes only after await, inherited from AppTestBase,
        // returns.
        await(() -> true);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(splash).getNextStartedActivity().getAction());
    }

    // A GCM registration error shows gcm_error on the splash screen.
    @Test
    public void gcmErrorShownOnSplash() {
        // Online and with no stored id, the splash screen starts a registration service, and the
        // next line takes that intent.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent registration = shadowOf(app).getNextStartedService();
        // The started intent is reused as the reply to GCMIntentService: no registration_id and an
        // error extra, so the service gets an error instead of an id.
        registration.removeExtra("registration_id");
        registration.putExtra("error", "SERVICE_NOT_AVAILABLE");
        Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();
        await(() -> true);
        assertEquals(app.getString(R.string.gcm_error), ((TextView) splash.findViewById(R.id.display)).getText().toString());
        // No activity is started, so the app stays on the splash screen showing the error.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // A push reaches the local broadcast named by its key; location updates carry position and customer.
    @Test
    public void pushReachesLocalBroadcast() {
        // Intents are collected in delivery order; index 0 is checked as the first push.
        List<Intent> got = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) { got.add(i); }
        };
        // The activity is only built, not set up; it serves as the context the handler registers
        // with.
        BroadcastHandler handler = new BroadcastHandler(Robolectric.buildActivity(Activity.class).get());
        handler.handle(receiver, "CAB_REQUEST_CREATED");
        handler.handle(receiver, "DRIVER_LOCATION_UPDATE");
        // "notification.key" chooses the local broadcast action, and "request.id" comes out as the
        // "requestId" extra.
        push(new Intent().putExtra("notification.key", "CAB_REQUEST_CREATED").putExtra("request.id", "7"));
        push(new Intent().putExtra("notification.key", "DRIVER_LOCATION_UPDATE").putExtra("request.id", "8")
                .putExtra("latitude", "4.6").putExtra("longitude", "-74.1").putExtra("customerId", "3"));
        await(() -> got.size() == 2);
        assertEquals("CAB_REQUEST_CREATED", got.get(0).getAction());
        assertEquals("7", got.get(0).getStringExtra("requestId"));
        // A push that is not a location update carries no latitude extra.
        assertNull(got.get(0).getStringExtra("latitude"));
        Intent location = got.get(1);
        assertEquals("8", location.getStringExtra("requestId"));
        assertEquals("4.6", location.getStringExtra("latitude"));
        assertEquals("-74.1", location.getStringExtra("longitude"));
        assertEquals("3", location.getStringExtra("customerId"));
    }

    /**
     * Sets the c2dm RECEIVE action so the intent reaches GCMIntentService as a message, then runs
     * the service synchronously with handleIntent.
     */
    private static void push(Intent message) {
        message.setAction("com.google.android.c2dm.intent.RECEIVE");
        Robolectric.buildIntentService(GCMIntentService.class, message).create().handleIntent();
    }
}
