/*
 * Robolectric tests of the Home screen's duty, request, journey and menu flows against
 * AppTestBase's in-memory backend. Static helpers seed driver 1 with a car, open cab requests from
 * customer 2, and journeys left in progress. launch records each Home controller in homes, so
 * stopHomes can later stop their timers and reset the local broadcast bus. Other helpers read
 * views, press dialog buttons, advance the main looper's clock, deliver push messages through
 * GCMIntentService and feed GPS fixes. HomeRulesTest imports them as well.
 */
package com.dorrania.driver;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import Abstractions.GlobalCache;
import Entity.CabRequest;
import Entity.Car;
import Entity.Customer;
import Entity.Driver;
import Entity.Journey;
import State.DriverState;
import Utils.SecurePreferences;
import Utils.SecureVault;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import backend.BackendServer;

import com.dorrania.driver.activity.*;
import com.dorrania.driver.impl.CabBookingOrchestrator;


import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTestBase {
    /**
     * Holds every Home controller started through launch, so stopHomes can reach their
     * orchestrators. It is cleared after each test.
     */
    static final List<ActivityController<Home>> homes = new ArrayList<>();

    static Context app() { return RuntimeEnvironment.getApplication(); }
    /**
     * Opens a new vault on each call, reading the same encrypted driver preferences the app uses.
     */
    static SecurePreferences prefs() { return new SecureVault(app()).getDriverPreference(); }

    /** Driver 1 with a car on the server (on duty) and its saved id; cached as SignIn leaves it when asked. */
    static Driver driver(BackendServer s, String carType, double rating, boolean cached) {
        Driver d = new Driver();
        d.id = 1; d.firstName = "Ana"; d.lastName = "Ruiz"; d.emailAddress = "ana@x.co"; d.mobileNumber = "300"; d.rating = rating; d.isActive = true;
        d.currentCar = new Car(); d.currentCar.id = 1002; d.currentCar.carType = carType; d.currentCar.carModel = "Aveo"; d.currentCar.carNumber = "SXT-512";
        s.drivers.put(1, d);
        s.driverInfo.put(1, new BackendServer.DriverInfo());
        // The chained assignment sets both onDuty and loggedIn to true.
        s.driverInfo.get(1).onDuty = s.driverInfo.get(1).loggedIn = true;
        // The saved driver id lets Home find its driver even when the global cache is empty.
        prefs().put("DRIVERID", "1");
        // With cached false, Home must fetch the driver from the server, which the first test
        // relies on to check the fetched values.
        GlobalCache.setDriver(cached ? d : null);
        return d;
    }

    /** An open request of customer 2 picked up at the given place. */
    static CabRequest request(BackendServer s, int id, String carType, String place) {
        Customer c = new Customer();
        // The mobile number has surrounding spaces. The call and SMS checks expect plain 3109, so
        // the app trims it.
        c.id = 2; c.firstName = "Luis"; c.lastName = "Gil"; c.emailAddress = "luis@x.co"; c.mobileNumber = " 3109 "; c.brainTreeCustomerId = "bt-2"; c.rating = 4;
        // putIfAbsent keeps a single customer 2 when several requests are added.
        s.customers.putIfAbsent(2, c);
        CabRequest r = new CabRequest();
        r.id = id; r.customerId = 2; r.carType = carType; r.creditCardToken = "tok"; r.status = "OPEN"; r.surgeCoefficient = "1.0";
        r.location = new Entity.Location(); r.location.latitude = 4.6; r.location.longitude = -74.08; r.location.description = place;
        s.cabRequests.put(id, r);
        return r;
    }

    /** A journey of driver 1 left in progress (accepted, or arrived, startedAgo ms ago) as Home finds it on start. */
    static Journey journey(BackendServer s, String status, long startedAgo) {
        // The request id follows the request count, so ids stay distinct as journeys are added.
        // Marking it ACCEPTED takes it out of the open requests.
        CabRequest r = request(s, s.cabRequests.size() + 1, "Sedan", "Calle 9");
        r.status = "ACCEPTED";
        Journey j = new Journey();
        // Journey ids count up from 1, so each new journey becomes driver 1's latest.
        j.id = s.journeys.size() + 1; j.customerId = 2; j.driverId = 1; j.carDetailId = 1002; j.pickUpLocation = r.location;
        j.cabRequestId = r.id; j.status = status; j.pin = "123";
        s.journeys.put(j.id, j);
        prefs().putJourneyInProgressKey();
        // START_TIME is set back by startedAgo, which feeds the timers that count from acceptance
        // or arrival. For example, 180000 leaves 420 s until the ten-minute no-show offer.
        prefs().put("START_TIME", Long.toString(System.currentTimeMillis() - startedAgo));
        return j;
    }

    static ActivityController<Home> launch() {
        ActivityController<Home> c = Robolectric.buildActivity(Home.class);
        // The controller is recorded before setup, so stopHomes still reaches a Home whose setup
        // throws.
        homes.add(c);
        return c.setup();
    }

    static Home home() { return launch().get(); }

    @After
    public void stopTimers() throws Exception { stopHomes(); }

    /** Home never stops its Timer threads, and the static local bus keeps every Home's receivers: both would reach the next test. */
    static void stopHomes() throws Exception {
        Field bus = LocalBroadcastManager.class.getDeclaredField("mInstance");
        bus.setAccessible(true);
        // Clearing the bus singleton drops every receiver earlier Homes registered. The next Home
        // gets a new bus.
        bus.set(null, null);
        Field f = Home.class.getDeclaredField("cabBookingOrchestrator");
        f.setAccessible(true);
        for (ActivityController<Home> c : homes) {
            CabBookingOrchestrator o = (CabBookingOrchestrator) f.get(c.get());
            // Homes whose orchestrator field was never set are skipped.
            if (o != null) o.stopTimer();
        }
        homes.clear();
    }

    static boolean shown(Home h, int id) { return h.findViewById(id).getVisibility() == View.VISIBLE; }
    static String text(Home h, int id) { return ((TextView) h.findViewById(id)).getText().toString(); }
    /**
     * Idles after the click so that tasks the click posted run before the test checks anything.
     */
    static void click(Home h, int id) { h.findViewById(id).performClick(); shadowOf(Looper.getMainLooper()).idle(); }
    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }
    /**
     * Returns null when no alert has been shown, so the checks can poll before a dialog exists.
     */
    static String message() { return dialog() == null ? null : shadowOf(dialog()).getMessage().toString(); }
    static void press(int button) { dialog().getButton(button).performClick(); shadowOf(Looper.getMainLooper()).idle(); }
    /**
     * Advances the main looper's clock by whole seconds, which runs every timer task due in that
     * time.
     */
    static void idleFor(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }
    static int drawable(Home h, int id) { return shadowOf(((ImageView) h.findViewById(id)).getDrawable()).getCreatedFromResId(); }
    static String next(Home h) { return shadowOf(h).getNextStartedActivity().getComponent().getClassName(); }

    static void push(String key, int id) {
        // Builds a push intent with the notification key and the request id as a string, then runs
        // the service's handler directly on the test thread.
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("notification.key", key).putExtra("request.id", Integer.toString(id));
        Robolectric.buildIntentService(GCMIntentService.class, i).create().handleIntent();
    }

    static void gps(double lat, double lon) {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        android.location.Location l = new android.location.Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(lon); l.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The provider is enabled first, then one fix stamped with the current time is delivered,
        // and the looper is drained so the location listeners run.
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Two polling cycles may pass before a request shows. */
    static void awaitLong(BooleanSupplier c) {
        // If the first 10 s wait times out, a second full wait gives up to 20 s, enough for two
        // polling cycles.
        try { await(c); } catch (AssertionError e) { await(c); }
    }

    static boolean showing(Home h, String place) {
        // Counts only when the customer panel is visible and shows exactly this address.
        return shown(h, R.id.customer_details_layout) && place.equals(text(h, R.id.tv_customer_address));
    }

    static boolean waiting(Home h) {
        // Waiting means the waiting state, the off-duty button shown, and no customer panel.
        return Home.DRIVER_STATE == DriverState.WaitingForRequests && shown(h, R.id.ll_off_duty) && !shown(h, R.id.customer_details_layout);
    }

    BackendServer.DriverInfo info() { return server.driverInfo.get(1); }

    @Test
    public void setUpFetchesTheDriverShowsTheBarAndOffersANewerVersion() {
        // Rating 4.5 and no cached driver make Home fetch the driver. Version 2 on the server
        // triggers the upgrade message.
        driver(server, "Sedan", 4.5, false);
        server.data.appVersions.get(0).version = 2;
        Home h = home();
        await(() -> "Ana Ruiz".equals(text(h, R.id.driver_name)) && message() != null);
        assertEquals("SXT-512", text(h, R.id.vehicle_reg_number));
        assertTrue(shown(h, R.id.driver_rating_bar));
        assertEquals(4.5f, ((RatingBar) h.findViewById(R.id.driver_rating_bar)).getRating(), 0);
        // A Sedan shows the white taxi image, and the Van driver below shows the van image.
        assertEquals(R.drawable.white_taxi, drawable(h, R.id.driver_vehicle_img));
        assertEquals(h.getString(R.string.warning_message_for_upgradation), message());
        // The upgrade dialog's neutral button opens the app link.
        press(BUTTON_NEUTRAL);
        assertEquals(Uri.parse(h.getString(R.string.app_link)), shadowOf(h).getNextStartedActivity().getData());
        driver(server, "Van", 0, true);
        Home unrated = home();
        // A rating of 0 hides the rating bar.
        assertFalse(shown(unrated, R.id.driver_rating_bar));
        assertEquals(R.drawable.van, drawable(unrated, R.id.driver_vehicle_img));
        GlobalCache.setDriver(null);
        // Version 1 leaves no upgrade dialog, so the error for unknown driver 9 is the latest
        // message.
        server.data.appVersions.get(0).version = 1;
        prefs().put("DRIVERID", "9");
        home();
        await(() -> "No driver 9".equals(message()));
    }

    @Test
    public void dutyToggleTellsTheServer() {
        driver(server, "Sedan", 0, true);
        Home h = home();
        click(h, R.id.btn_off_duty);
        // Going off duty is sent to the server, and the duty buttons swap.
        await(() -> !info().onDuty);
        assertTrue(shown(h, R.id.ll_on_duty));
        assertFalse(shown(h, R.id.ll_off_duty));
        // A fix given before going on duty lets the on-duty call carry a latitude.
        gps(4.65, -74.05);
        click(h, R.id.btn_on_duty);
        await(() -> info().onDuty && info().latitude != null);
        assertEquals(4.65, info().latitude, 1e-9);
        assertTrue(shown(h, R.id.ll_off_duty));
        assertEquals(DriverState.WaitingForRequests, Home.DRIVER_STATE);
    }

    @Test
    public void gpsFixIsPushedWhileOnDuty() {
        driver(server, "Sedan", 0, true);
        home();
        // The server flag is cleared first, so only the update that carries the fix can set it
        // back, with those coordinates.
        info().onDuty = false;
        gps(4.71, -74.03);
        await(() -> info().latitude != null && info().onDuty);
        assertEquals(4.71, info().latitude, 1e-9);
        assertEquals(-74.03, info().longitude, 1e-9);
    }

    @Test
    public void polledAndPushedRequestsAreShown() {
        driver(server, "Sedan", 0, true);
        request(server, 1, "Sedan", "Calle 1");
        request(server, 2, "Van", "Calle 2"); // not in the driver's polled list: only the push brings it
        ActivityController<Home> c = launch();
        Home h = c.get();
        c.pause(); // not on top: a notification too
        push("CAB_REQUEST_CREATED", 2);
        // Either request may be shown first, since one comes from polling and the other from the
        // push.
        awaitLong(() -> showing(h, "Calle 1") || showing(h, "Calle 2"));
        // Exactly one notification is raised for the request that arrived while Home was paused.
        assertEquals(1, shadowOf((NotificationManager) h.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
        String first = text(h, R.id.tv_customer_address);
        await(() -> "Luis Gil".equals(text(h, R.id.tv_customer_name)) && shown(h, R.id.rl_tv_eta));
        // The ETA text may say min or mins.
        assertTrue(text(h, R.id.tv_eta).matches("ETA: \\d+ mins?"));
        assertEquals(4f, ((RatingBar) h.findViewById(R.id.ratingBar)).getRating(), 0);
        // After one second the acceptance countdown reads 14, so it starts at 15 s. That matches
        // the 15 s expiry in the timeout test.
        idleFor(1);
        assertEquals(String.format(h.getString(R.string.tv_s_header_accept_message), "14"), text(h, R.id.tv_header_message));
        assertEquals(DriverState.CheckingRequest, Home.DRIVER_STATE);
        click(h, R.id.btn_decline_customer);
        // Whichever request showed first, the other one is expected after declining.
        String second = first.equals("Calle 1") ? "Calle 2" : "Calle 1";
        awaitLong(() -> showing(h, second));
    }

    @Test
    public void tappingTheMapAcceptsTheRequest() {
        driver(server, "Sedan", 0, true);
        request(server, 1, "Sedan", "Calle 1");
        Home h = home();
        awaitLong(() -> showing(h, "Calle 1"));
        // Tapping the map accepts the request. The server then holds journey 1 for request 1 in
        // status CREATED.
        click(h, R.id.mapView);
        await(() -> Home.DRIVER_STATE == DriverState.RequestAccepted);
        Journey j = server.journeys.get(1);
        assertEquals("CREATED", j.status);
        assertEquals(1, j.cabRequestId);
        assertEquals(1, GlobalCache.getJourney().id);
        assertTrue(shown(h, R.id.ll_driver_arrived));
        assertTrue(shown(h, R.id.ll_header_cancel));
        assertFalse(shown(h, R.id.ll_header_message));
        assertEquals(h.getString(R.string.cancel), text(h, R.id.tv_header_message_cancel));
        // Accepting sets the in-progress flag, which lets a restarted Home restore the journey.
        assertTrue(prefs().containsJourneyInProgressKey());
    }

    @Test
    public void timeoutDeclineAndATakenRequestGoBackToWaiting() {
        driver(server, "Sedan", 0, true);
        for (int i = 1; i <= 3; i++) request(server, i, "Sedan", "Calle " + i);
        Home h = home();
        awaitLong(() -> showing(h, "Calle 1"));
        // 15 s with no answer expires the request, and Home goes back to waiting until the next
        // one shows.
        idleFor(15);
        assertTrue(waiting(h));
        await(() -> showing(h, "Calle 2"));
        click(h, R.id.btn_decline_customer);
        assertTrue(waiting(h));
        await(() -> showing(h, "Calle 3"));
        // Request 3 is taken elsewhere after it was shown, so accepting it is refused with a toast
        // and no journey is created.
        server.cabRequests.get(3).status = "ACCEPTED";
        click(h, R.id.mapView);
        await(() -> "This cab request is no longer available".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(waiting(h));
        assertTrue(server.journeys.isEmpty());
    }

    @Test
    public void driverArrivedThenNoShowCancelsWithCharge() {
        driver(server, "Sedan", 0, true);
        Journey j = journey(server, "CREATED", 0);
        Home h = home();
        await(() -> shown(h, R.id.ll_driver_arrived));
        click(h, R.id.btn_driver_arrived);
        await(() -> shown(h, R.id.ll_customer_arrived));
        assertEquals("ARRIVED", j.status);
        assertFalse(shown(h, R.id.ll_header_customer_no_show));
        // Arrival happened just now, so 600 s, the full ten minutes, must pass before the no-show
        // offer appears.
        idleFor(600);
        assertTrue(shown(h, R.id.ll_header_customer_no_show));
        click(h, R.id.tv_header_message_customer_no_show);
        assertEquals(h.getString(R.string.customer_no_show_cancellation_message), message());
        // The negative button keeps the journey ARRIVED. The positive button below cancels it with
        // the no-show reason.
        press(BUTTON_NEGATIVE);
        assertEquals("ARRIVED", j.status);
        click(h, R.id.tv_header_message_customer_no_show);
        press(BUTTON_POSITIVE);
        await(() -> "CANCELLED".equals(j.status));
        assertEquals("CUSTOMER NO SHOW", j.cancellationInformation.reason);
        await(() -> waiting(h));
    }

    @Test
    public void customerArrivedConfirmedGoesOffDutyToSecurityCode() {
        driver(server, "Sedan", 0, true);
        journey(server, "ARRIVED", 0);
        Home h = home();
        await(() -> shown(h, R.id.ll_customer_arrived));
        click(h, R.id.btn_customer_arrived);
        // Customer arrived asks for confirmation first. Confirming starts the journey, opens
        // SecurityCode, and takes the driver off duty on the server.
        assertEquals(h.getString(R.string.confirm_message), message());
        press(BUTTON_POSITIVE);
        assertEquals(SecurityCode.class.getName(), next(h));
        assertEquals(DriverState.JourneyStarted, Home.DRIVER_STATE);
        assertTrue(h.isFinishing());
        await(() -> !info().onDuty);
    }

    @Test // at both sides of the 2-minute rule
    public void driverCancelsWithAReasonFromTwoMinutes() {
        driver(server, "Sedan", 0, true);
        String[] reasons = {"DRIVER CANCELLED", "DRIVER CANCELLED AFTER TWO MINUTES"};
        int[] messages = {R.string.customer_will_not_rate_driver_message, R.string.customer_can_rate_driver_message};
        for (int i = 0; i < 2; i++) {
            // 110000 ms is under two minutes and 120000 is exactly two. The second counts as after
            // two minutes, so it gets the can-rate message and the other reason.
            Journey j = journey(server, "CREATED", i == 0 ? 110000 : 120000);
            Home h = home();
            await(() -> shown(h, R.id.ll_header_cancel));
            click(h, R.id.tv_header_message_cancel);
            assertEquals(h.getString(messages[i]), message());
            press(BUTTON_POSITIVE);
            await(() -> waiting(h));
            assertEquals("CANCELLED", j.status);
            assertEquals(reasons[i], j.cancellationInformation.reason);
            assertNull(GlobalCache.getJourney());
            assertFalse(prefs().containsJourneyInProgressKey());
            assertFalse(shown(h, R.id.ll_header_cancel));
        }
    }

    @Test
    public void callOrTextTheCustomer() {
        driver(server, "Sedan", 0, true);
        journey(server, "CREATED", 0);
        Home h = home();
        await(() -> GlobalCache.getCustomer() != null);
        // More options opens the call and SMS panel.
        click(h, R.id.btn_more_options);
        assertTrue(shown(h, R.id.ll_calling_interface));
        click(h, R.id.ll_call);
        // With no line number on the device, calling is refused with a dialog that shows the
        // customer's number, and no activity starts.
        assertTrue(message().contains("3109"));
        assertNull(shadowOf(h).getNextStartedActivity());
        // Once the device has a line number, the same click starts a call intent to the trimmed
        // customer number.
        shadowOf((TelephonyManager) h.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("3005551234");
        click(h, R.id.ll_call);
        Intent call = shadowOf(h).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:3109"), call.getData());
        click(h, R.id.ll_sms);
        assertEquals(Uri.parse("sms:3109"), shadowOf(h).getNextStartedActivity().getData());
    }

    @Test
    public void customerCancelledWithoutChargeBackToWaiting() {
        driver(server, "Sedan", 0, true);
        Journey j = journey(server, "CREATED", 0);
        Home h = home();
        await(() -> Home.DRIVER_STATE == DriverState.RequestAccepted && shown(h, R.id.ll_driver_arrived));
        // A push that the customer cancelled without charge shows its message. The neutral button
        // returns Home to waiting and clears the cached journey.
        push("CUSTOMER_CANCELLED_JOURNEY_WITHOUT_CHARGE", j.id);
        await(() -> h.getString(R.string.customer_journey_cancelled_without_charge_message).equals(message()));
        press(BUTTON_NEUTRAL);
        assertTrue(waiting(h));
        assertFalse(shown(h, R.id.ll_driver_arrived));
        assertNull(GlobalCache.getJourney());
    }

    @Test // on a Home restored from an arrived journey
    public void customerCancelledWithChargeWhileAwayNotifiesThenShowsReceipt() {
        driver(server, "Sedan", 0, true);
        Journey j = journey(server, "ARRIVED", 0);
        ActivityController<Home> c = launch();
        Home h = c.get();
        await(() -> Home.DRIVER_STATE == DriverState.Arrived && shown(h, R.id.ll_customer_arrived));
        // Home is paused before the push, so it only raises a notification and updates the cached
        // journey, and the dialog waits.
        c.pause();
        j.status = "CANCELLED";
        push("CUSTOMER_CANCELLED_JOURNEY_WITH_CHARGE", j.id);
        NotificationManager nm = (NotificationManager) h.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(nm).getAllNotifications().size() == 1);
        assertEquals("CANCELLED", GlobalCache.getJourney().status);
        String charged = h.getString(R.string.customer_journey_cancelled_with_charge_message);
        assertNotEquals(charged, message());
        // On resume the charged-cancel message appears, and its button opens Receipt and finishes
        // Home.
        c.resume();
        assertEquals(charged, message());
        press(BUTTON_NEUTRAL);
        assertEquals(Receipt.class.getName(), next(h));
        assertTrue(h.isFinishing());
    }

    @Test
    public void menuOpensProfileAboutOrientationAndLogsOut() {
        Driver d = driver(server, "Sedan", 0, true);
        Home h = home();
        click(h, R.id.menu_button);
        ConnectivityManager cm = (ConnectivityManager) h.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, the profile item shows the no-connection dialog instead of
        // opening Profile.
        shadowOf(cm).setActiveNetworkInfo(null);
        h.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_profile));
        assertEquals(h.getString(R.string.wifi_disabled_title), message());
        assertNull(shadowOf(h).getNextStartedActivity());
        shadowOf(cm).setActiveNetworkInfo(online);
        h.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_profile));
        assertEquals(Profile.class.getName(), next(h));
        h.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_about));
        assertEquals(About.class.getName(), next(h));
        // Confirming the orientation change starts SignIn and finishes this Home.
        h.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_orientation));
        press(BUTTON_POSITIVE);
        assertEquals(SignIn.class.getName(), next(h));
        assertTrue(h.isFinishing());
        Home out = home();
        click(out, R.id.menu_button);
        // With the driver gone from the server, logout fails with the logout error, yet the saved
        // driver id is already removed and no screen starts.
        server.drivers.clear();
        out.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_logout));
        await(() -> String.valueOf(message()).startsWith(h.getString(R.string.logout_error_message)));
        assertFalse(prefs().containsKey("DRIVERID"));
        assertNull(shadowOf(out).getNextStartedActivity());
        // Once the driver is back, logout logs out on the server, opens SignIn and leaves the
        // state OffDuty.
        server.drivers.put(1, d);
        out.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_logout));
        await(() -> shadowOf(out).peekNextStartedActivity() != null);
        assertEquals(SignIn.class.getName(), next(out));
        assertFalse(info().loggedIn);
        assertEquals(DriverState.OffDuty, Home.DRIVER_STATE);
    }

    @Test
    public void destroyedBySystemGoesOffDutyButNotAfterAUserAction() {
        driver(server, "Sedan", 0, true);
        // A destroy with no user action before it takes the driver off duty on the server.
        launch().pause().stop().destroy();
        await(() -> !info().onDuty);
        // The flag is set again so that an off-duty call from the next destroy would show.
        info().onDuty = true;
        ActivityController<Home> user = launch();
        click(user.get(), R.id.menu_button);
        user.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_about));
        user.pause().stop().destroy();
        GlobalCache.setDriver(null);
        Home next = home(); // its driver fetch is answered after both destroys' calls would be
        await(() -> "Ana Ruiz".equals(text(next, R.id.driver_name)));
        // onDuty is still true, so the destroy that followed a menu action sent no off-duty call.
        assertTrue(info().onDuty);
    }
}
