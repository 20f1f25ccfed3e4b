/*
 * Rule-level tests of the app's helpers: input validators, SecurePreferences, the two message
 * boxes, the connectivity receiver, RESTClient URL building, EntityDeserializer, the GlobalCache
 * clean methods, Helper, OrientationHandler, ItemsOverlay, AddressLocator and LoggingUtility. Most
 * tests use host(), a set-up RegSuccess activity, as context. Others read the inherited server's
 * data or the log records it received. GlobalCache is static and outlives each test, so tests that
 * change it set the driver or background flag themselves, and globalCacheCleans restores the flag
 * at its end.
 */
package com.dorrania.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import Abstractions.*;

import Entity.*;

import Utils.*;

import Validators.*;

import android.app.AlertDialog;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.location.Geocoder;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.dorrania.driver.activity.RegSuccess;
import com.dorrania.driver.activity.SignIn;
import com.dorrania.driver.impl.NetworkStateIntentReceiver;
import com.dorrania.driver.impl.OrientationHandler;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

public class RulesTest extends AppTestBase {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void validators() {
        // Boundaries in use: a password of 5 characters fails and 6 passes; a security code must
        // be exactly 3 characters, so "12" and "1234" fail. A mobile number with a dash fails and
        // 10 plain digits pass.
        assertTrue(new EmailValidator().isInvalid(""));
        assertTrue(new EmailValidator().isInvalid("driver@"));
        assertFalse(new EmailValidator().isInvalid("a@b.co"));
        assertTrue(new MobileNumberValidator().isInvalid(""));
        assertTrue(new MobileNumberValidator().isInvalid("300-123"));
        assertFalse(new MobileNumberValidator().isInvalid("3001234567"));
        assertTrue(new PasswordValidator().isInvalid("abc12"));
        assertFalse(new PasswordValidator().isInvalid("abc123"));
        assertTrue(new SecurityCodeValidator().isInvalid("12"));
        assertTrue(new SecurityCodeValidator().isInvalid("1234"));
        assertFalse(new SecurityCodeValidator().isInvalid("123"));
    }

    @Test
    public void securePreferences() {
        SecurePreferences p = new SecurePreferences(app, "vault", "key", true);
        p.put("USERNAME", "ana@taxi.co");
        assertEquals("ana@taxi.co", p.getString("USERNAME"));
        assertTrue(p.containsKey("USERNAME"));
        assertNull(p.getString("PASSWORD"));
        assertNull(new SecurePreferences(app, "vault", "other key", true).getString("USERNAME"));
        // The raw shared-preferences map must contain neither the key name nor the value as plain
        // text.
        String stored = app.getSharedPreferences("vault", 0).getAll().toString();
        assertFalse(stored, stored.contains("USERNAME") || stored.contains("ana@taxi.co"));
        p.removeValue("USERNAME");
        assertFalse(p.containsKey("USERNAME"));
        assertFalse(p.containsJourneyInProgressKey());
        p.putJourneyInProgressKey();
        assertTrue(p.containsJourneyInProgressKey());
        p.removeJourneyInProgressKey();
        assertFalse(p.containsJourneyInProgressKey());
        assertEquals(0, p.getStartTime());
        long before = System.currentTimeMillis();
        p.putStartTime();
        assertTrue(p.getStartTime() >= before && p.getStartTime() <= System.currentTimeMillis());
        p.put("DRIVERID", "1");
        // clear removes stored strings and the start time alike; both read back as unset.
        p.clear();
        assertNull(p.getString("DRIVERID"));
        assertEquals(0, p.getStartTime());
    }

    @Test
    public void neutralAndDecisionMessageBoxes() {
        RegSuccess host = host();
        // Index 0 counts neutral clicks, 1 positive, 2 negative.
        int[] clicks = new int[3];
        new NeutralMessageBox((d, w) -> clicks[0]++).show(host, "Title", "Message");
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(box).getTitle().toString());
        assertEquals("Message", shadowOf(box).getMessage().toString());
        assertFalse(shadowOf(box).isCancelable());
        // The neutral box hides its positive and negative buttons and cannot be cancelled.
        assertEquals(View.GONE, box.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, box.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        box.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        await(() -> !box.isShowing());
        assertEquals(1, clicks[0]);

        DecisionMessageBox decision = new DecisionMessageBox(host);
        decision.show("Cancel?", "Sure", "Yes", "No", (d, w) -> clicks[1]++, (d, w) -> clicks[2]++);
        AlertDialog two = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(two).isCancelable());
        assertEquals("Yes", two.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The first decision dialog is answered with No, so clicks[2] becomes 1.
        two.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(() -> !two.isShowing());
        // This dialog has a null negative listener and is answered with Yes. clicks[2] still reads
        // 1 at the end, while clicks[1] reaches 1.
        decision.show("Cancel?", "Sure", "Yes", "No", (d, w) -> clicks[1]++, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> clicks[1] == 1);
        assertEquals(1, clicks[2]);
    }

    // An activity's connectivity receiver toasts wifi_disabled only when the change leaves the device offline.
    @Test
    public void networkStateReceiver() {
        // host() creates an activity whose connectivity receiver is registered.
        host();
        assertTrue(NetworkStateIntentReceiver.isOnline(app));
        // A broadcast while still online must not toast.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> true);
        assertNull(ShadowToast.getLatestToast());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(NetworkStateIntentReceiver.isOnline(app));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.wifi_disabled), ShadowToast.getTextOfLatestToast());
    }

    // RESTClient paths, the last setter of each kind winning.
    @Test
    public void restClientUrls() throws Exception {
        Driver d = new Driver();
        // Id 7 is cached because forLinkDriverAndCab builds its path from the cached driver:
        // forId(3) is overridden, giving "drivers/7/cars/1002".
        d.id = 7;
        GlobalCache.setDriver(d);
        String base = server.url() + "/services/";
        // A client with no path set still yields the base followed by "/".
        assertEquals(base + "/", url(new RESTClient()));
        // forCustomer is followed by forDriver, and the later one wins, giving
        // "drivers/12/logout".
        assertEquals(base + "drivers/12/logout", url(new RESTClient().forCustomer().forDriver().forUserLogout(12)));
        // Spaces in path parts and query values are encoded as %20.
        assertEquals(base + "cabs/Taxi%20amarillo", url(new RESTClient().forCabDetail().forCarType("Taxi amarillo")));
        assertEquals(base + "appVersion/ANDROID_DRIVER", url(new RESTClient().getAppVersion().forApplication("ANDROID_DRIVER")));
        assertEquals(base + "cabs/locations?center_lat=4.6&center_lon=-74.1&carType=Van%20XL",
                url(new RESTClient().forCabDetail().forCabLocations("4.6", "-74.1", "Van XL")));
        assertEquals(base + "drivers/7/cars/1002", url(new RESTClient().forDriver().forId(3).forLinkDriverAndCab(1002)));
        assertEquals(base + "customers/email/a@b.co", url(new RESTClient().forCustomer().forEmail("a@b.co")));
    }

    // EntityDeserializer gives null on bad XML; Cabs and CarTypes look up by exact car type.
    @Test
    public void deserializerAndEntityLists() {
        // Input that isn't XML deserializes to null.
        assertNull(EntityDeserializer.getObjectFor("not xml", ErrorResponse.class));
        // A driver element with only an id gives null, while the fuller element below parses to id
        // 4 with a nested currentCar.
        assertNull(EntityDeserializer.getObjectFor("<driver><id>1</id></driver>", Driver.class));
        assertEquals("Gone", EntityDeserializer.getObjectFor("<Error><message>Gone</message></Error>", ErrorResponse.class).message);
        Driver d = EntityDeserializer.getObjectFor("<driver><id>4</id><emailAddress>a@b.co</emailAddress><firstName>A</firstName>"
                + "<lastName>B</lastName><mobileNumber>1</mobileNumber><isActive>true</isActive><currentCar><id>9</id>"
                + "<carType>Van</carType><carModel>Kia</carModel><carNumber>X-1</carNumber></currentCar></driver>", Driver.class);
        assertEquals(4, d.id);
        assertEquals("X-1", d.currentCar.carNumber);

        Cabs cabs = new Cabs();
        cabs.cabs = Arrays.asList(cab("Sedan", 1), cab("Van", 2), cab("Sedan", 3));
        // getCabsFor keeps list order, so the second Sedan is the one with driverId 3. The match
        // is case-sensitive, so "sedan" finds nothing.
        List<Cab> sedans = cabs.getCabsFor("Sedan");
        assertEquals(2, sedans.size());
        assertEquals(3, sedans.get(1).driverId);
        assertTrue(cabs.getCabsFor("sedan").isEmpty());
        // These car types come from the test server's data; "Van" has maxSize "8" and an unknown
        // type gives null.
        CarTypes types = server.data.carTypes;
        assertEquals("8", types.getDetailFor("Van").maxSize);
        assertNull(types.getDetailFor("Bus"));
    }

    // What each GlobalCache clean keeps.
    @Test
    public void globalCacheCleans() {
        fillCache();
        // cleanDriverCache drops the journey, the customer side and the cabs, but keeps the
        // driver, car types and company.
        GlobalCache.cleanDriverCache();
        assertTrue(GlobalCache.getJourney() == null && GlobalCache.getCabs() == null && GlobalCache.getCabRequest() == null
                && GlobalCache.getCustomer() == null && GlobalCache.getCustomerLocation() == null);
        assertTrue(GlobalCache.getDriver() != null && GlobalCache.getCarTypes() != null && GlobalCache.getCompany() != null);
        fillCache();
        // cleanCustomerCache drops the driver, journey and customer location, but keeps the
        // customer, car types and company.
        GlobalCache.cleanCustomerCache();
        assertTrue(GlobalCache.getDriver() == null && GlobalCache.getJourney() == null && GlobalCache.getCustomerLocation() == null);
        assertTrue(GlobalCache.getCustomer() != null && GlobalCache.getCarTypes() != null && GlobalCache.getCompany() != null);
        fillCache();
        // clean drops every entity but keeps the registration id, locale and background flag.
        GlobalCache.clean();
        assertTrue(GlobalCache.getDriver() == null && GlobalCache.getCustomer() == null && GlobalCache.getCarTypes() == null
                && GlobalCache.getCompany() == null && GlobalCache.getCabs() == null && GlobalCache.getJourney() == null);
        assertEquals("reg", GlobalCache.getRegistrationId());
        assertEquals("Spanish", GlobalCache.getLocale());
        assertTrue(GlobalCache.getIsAppInBackground());
        // Resets the static flag so later tests don't start with the app marked as in the
        // background.
        GlobalCache.setIsAppInBackground(false);
    }

    // Spinner filling, orientation toggle storage and map overlay items.
    @Test
    public void helperOrientationAndOverlay() {
        RegSuccess host = host();
        Spinner spinner = new Spinner(host);
        // The adapter holds the strings in the given order.
        Helper.populateSpinner(Arrays.asList("Sedan", "Van"), host, spinner);
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals("Van", spinner.getAdapter().getItem(1));

        SharedPreferences prefs = host.getSharedPreferences("MyPreferences", 0);
        // The stored value depends on this static field, so it is set before each save. Trace:
        // landscape with 1 stores 1, and with 2 stores 0; portrait with 1 stores 0, and with 2
        // stores 1.
        SignIn.currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        new OrientationHandler().savePreferences(1);
        assertEquals(1, prefs.getInt("Orientation", -1));
        new OrientationHandler().savePreferences(2);
        assertEquals(0, prefs.getInt("Orientation", -1));
        SignIn.currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        new OrientationHandler().savePreferences(1);
        assertEquals(0, prefs.getInt("Orientation", -1));
        new OrientationHandler().savePreferences(2);
        assertEquals(1, prefs.getInt("Orientation", -1));

        ItemsOverlay overlay = new ItemsOverlay(new ColorDrawable());
        // GeoPoint takes microdegrees, so 4600000 is 4.6°.
        OverlayItem first = new OverlayItem(new GeoPoint(4600000, -74100000), "A", "a");
        OverlayItem second = new OverlayItem(new GeoPoint(4610000, -74110000), "B", "b");
        overlay.addOverlay(first);
        overlay.addOverlay(second);
        assertEquals(2, overlay.size());
        // Items are returned in the order they were added; clear empties the overlay.
        assertSame(first, overlay.getItem(0));
        assertSame(second, overlay.getItem(1));
        overlay.clear();
        assertEquals(0, overlay.size());
    }

    // Without a device geocoder the server's address for the position fills the field.
    @Test
    @Config(shadows = FailingGeocoder.class)
    public void addressLocatorAsksServerWhenGeocoderFails() {
        RegSuccess host = host();
        EditText address = new EditText(host);
        new AddressLocator(host, R.string.address_not_available, address, R.string.loading_please).setAddressLocationFor(4.6, -74.08);
        await(() -> address.length() > 0);
        // The asserted text has five decimals and a hemisphere letter: -74.08 becomes "74.08000
        // W".
        assertEquals("4.60000 N, 74.08000 W", address.getText().toString());
    }

    /** A device whose geocoder service fails, as it does without a network. */
    @Implements(Geocoder.class)
    public static class FailingGeocoder {
        /**
         * Reports a geocoder as present, so the failure comes from getFromLocation and not from an
         * absent service.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<android.location.Address> getFromLocation(double latitude, double longitude, int max) throws IOException {
            throw new IOException("Service not available");
        }
    }

    // A log record reaches the server only when the cached user's logLevel is above 0.
    @Test
    public void remoteLogFollowsLogLevel() {
        RegSuccess host = host();
        Driver quiet = new Driver();
        quiet.id = 5;
        GlobalCache.setDriver(quiet);
        // The driver's logLevel is left at its default, so this record must not reach the server;
        // the later size of 1 shows it was dropped.
        LoggingUtility.Log("quiet", 1, host);
        Driver verbose = new Driver();
        verbose.id = 6;
        verbose.logLevel = 1;
        GlobalCache.setDriver(verbose);
        LoggingUtility.Log("verbose", 2, host);
        await(() -> !server.logs.isEmpty());
        assertEquals(1, server.logs.size());
        assertEquals("verbose", server.logs.get(0).get("logText"));
        assertEquals("6", server.logs.get(0).get("userId"));
        // The record carries the level passed to Log (2), not the driver's logLevel (1).
        assertEquals("2", server.logs.get(0).get("logLevel"));
        // With no driver cached, the cached customer's id and logLevel decide the record.
        GlobalCache.setDriver(null);
        Customer customer = new Customer();
        customer.id = 7;
        customer.logLevel = 1;
        GlobalCache.setCustomer(customer);
        LoggingUtility.Log("customer", 1, host);
        await(() -> server.logs.size() == 2);
        assertEquals("7", server.logs.get(1).get("userId"));
    }

    private static RegSuccess host() {
        return Robolectric.buildActivity(RegSuccess.class).setup().get();
    }

    /**
     * Calls getAbsoluteUrl by reflection, so only the built URL is checked and no request is sent.
     */
    private static String url(RESTClient client) throws Exception {
        Method m = RESTClient.class.getDeclaredMethod("getAbsoluteUrl");
        m.setAccessible(true);
        return (String) m.invoke(client);
    }

    private static Cab cab(String type, int driverId) {
        Cab c = new Cab();
        c.carType = type;
        c.driverId = driverId;
        return c;
    }

    /**
     * Sets every GlobalCache field, so each clean method's effect shows against a full cache.
     */
    private static void fillCache() {
        GlobalCache.setJourney(new Journey());
        GlobalCache.setCabs(new Cabs());
        GlobalCache.setCabRequest(new CabRequest());
        GlobalCache.setCustomer(new Customer());
        GlobalCache.setCustomerLocation(new Coordinate(4.6, -74.1));
        GlobalCache.setCarTypes(new CarTypes());
        GlobalCache.setCompany(new Company());
        GlobalCache.setDriver(new Driver());
        GlobalCache.setRegistrationId("reg");
        GlobalCache.setLocale("Spanish");
        GlobalCache.setIsAppInBackground(true);
    }
}
