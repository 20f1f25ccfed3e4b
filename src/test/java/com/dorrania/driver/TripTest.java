/*
 * Drives the driver screens through whole trips against the in-memory server. Static helpers
 * create a driver, a customer, a request and a journey over plain HTTP, storing each in
 * GlobalCache as the app's own screens would. Each case then builds a screen, works its views and
 * waits for the next started activity or dialog. Results are read both from the server's maps and
 * from the cache, which is what the screens read, so seeding always happens before the screen is
 * built. TripRulesTest reuses the same helpers.
 */
package com.dorrania.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import Abstractions.GlobalCache;
import Entity.CabRequest;
import Entity.Customer;
import Entity.Driver;
import Entity.Journey;
import Utils.EntityDeserializer;
import Utils.RESTClient;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.*;

import backend.BackendServer;

import com.dorrania.driver.activity.*;
import com.dorrania.driver.impl.LocationBackgroundService;
import com.google.android.gms.common.ConnectionResult;

import java.io.*;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Base64;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

public class TripTest extends AppTestBase {
    /** One server call with pre-emptive basic auth; returns the body. */
    static String call(BackendServer s, String method, String path, String form) {
        try {
            // The path is appended to the server root, so drivers/3 becomes
            // url()/services/drivers/3.
            HttpURLConnection c = (HttpURLConnection) new URL(s.url() + "/services/" + path).openConnection();
            c.setRequestMethod(method);
            // The Authorization header is sent up front instead of waiting for a challenge, using
            // the same constants the app uses.
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    (RESTClient.SERVICE_USERNAME + ":" + RESTClient.SERVICE_PASSWORD).getBytes(StandardCharsets.UTF_8)));
            if (form != null) {
                // doOutput must be set before getOutputStream, and getOutputStream connects, so
                // every header is set before the body is written.
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream throws IOException on an error status. That becomes an
            // AssertionError, so a refused call fails the case with its cause attached.
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A driver signed up, cached as after sign-in. */
    static Driver driver(BackendServer s) {
        String id = EntityDeserializer.getObjectFor(call(s, "POST", "drivers", "firstName=Ana&lastName=Ruiz&phoneNumber=%2B57-3001234567&password=secret1&emailAddress=d"
                + s.drivers.size() + "@taxi.co"), Driver.class).id + "";
        // The new driver is read back with GET, so the cache holds the server's stored record
        // rather than the POST reply.
        GlobalCache.setDriver(EntityDeserializer.getObjectFor(call(s, "GET", "drivers/" + id, null), Driver.class));
        return GlobalCache.getDriver();
    }

    /** A standalone driver with a car, a customer's request (card token or none) taken, moved through the statuses; all cached as Home would. */
    static Journey trip(BackendServer s, String carType, String card, String... statuses) {
        // Each trip gets a fresh driver, and the customer's email includes that driver's id, so
        // several trips in one case do not collide.
        int d = driver(s).id;
        // The standalone reply replaces the cached driver. carType is form-encoded because Taxi
        // amarillo contains a space (sent as Taxi+amarillo).
        GlobalCache.setDriver(EntityDeserializer.getObjectFor(call(s, "POST", "drivers/" + d + "/standalone",
                "carModel=Logan&carNumber=ABC123&carType=" + URLEncoder.encode(carType, StandardCharsets.UTF_8)), Driver.class));
        Customer c = EntityDeserializer.getObjectFor(call(s, "POST", "customers",
                "firstName=Luis&lastName=Mora&phoneNumber=1&password=secret2&emailAddress=c" + d + "@mail.co"), Customer.class);
        GlobalCache.setCustomer(c);
        // The card token is appended only when card is not null. A null card leaves the request
        // without one, which later yields the payment error.
        GlobalCache.setCabRequest(EntityDeserializer.getObjectFor(call(s, "POST", "customers/" + c.id + "/requests",
                "latitude=4.6&longitude=-74.08&carType=" + URLEncoder.encode(carType, StandardCharsets.UTF_8)
                        + (card == null ? "" : "&creditCardToken=" + card)), CabRequest.class));
        // The driver fetching the request yields the journey JSON, which starts the status loop;
        // with no statuses it is cached unchanged.
        String j = call(s, "GET", "drivers/" + d + "/cabRequests/" + GlobalCache.getCabRequest().id, null);
        // Statuses are posted in order. Each reply is the updated journey and supplies the id for
        // the next post, with spaces turned into + as form encoding needs.
        for (String st : statuses)
            j = call(s, "POST", "journeys/" + EntityDeserializer.getObjectFor(j, Journey.class).id + "/status", "status=" + st.replace(' ', '+'));
        // The cache ends with the last reply, so its status matches the server's.
        GlobalCache.setJourney(EntityDeserializer.getObjectFor(j, Journey.class));
        return GlobalCache.getJourney();
    }

    static Intent awaitStarted(Class<?> screen) {
        // A one-element array lets the lambda keep the intent it popped. The first non-null start
        // must be the wanted screen; any other activity started first fails the assertion instead
        // of being skipped.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    static String dialogText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog is whichever was shown last, even if it was dismissed, and no dialog
        // at all reads as empty text rather than null.
        return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
    }

    static void awaitDialog(String message) {
        await(() -> dialogText().equals(message));
    }

    static LocationManager gps() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        // The GPS provider is marked enabled before any screen or service asks for location.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return lm;
    }

    static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Altitude 2600 and accuracy 5 are the values assertPoints checks; both time stamps are
        // taken now, so each fix is current when simulated.
        l.setAltitude(2600);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return l;
    }

    private static void type(android.app.Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    // Wrong pin → error and cleared boxes; right pin → ActiveJourney; cancel → server cancellation → Home.
    @Test
    public void securityCode() {
        Journey j = trip(server, "Sedan", "tok", "ARRIVED");
        SecurityCode sc = Robolectric.buildActivity(SecurityCode.class).setup().get();
        // Adds one to the first digit modulo 10 and keeps the rest, so the code always differs:
        // 392 becomes 492 and 907 becomes 007.
        String wrong = (char) ('0' + (j.pin.charAt(0) - '0' + 1) % 10) + j.pin.substring(1);
        int[] boxes = {R.id.et_code_1, R.id.et_code_2, R.id.et_code_3};
        // Filling boxes 1-2-3 in order completes the code on the third box, which triggers the
        // check.
        for (int i = 0; i < 3; i++) type(sc, boxes[i], wrong.substring(i, i + 1));
        assertEquals(sc.getString(R.string.pin_error_message), dialogText());
        // A wrong code leaves all three boxes empty, ready for another attempt.
        for (int b : boxes) assertEquals("", ((EditText) sc.findViewById(b)).getText().toString());
        for (int i = 0; i < 3; i++) type(sc, boxes[i], j.pin.substring(i, i + 1));
        awaitStarted(ActiveJourney.class);
        assertTrue(sc.isFinishing());

        // A new SecurityCode is built because the first one finished after the correct code.
        sc = Robolectric.buildActivity(SecurityCode.class).setup().get();
        sc.findViewById(R.id.btn_cancel).performClick();
        // Cancel only opens a confirmation; the positive button is what sends the cancellation to
        // the server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitStarted(Home.class);
        assertEquals(BackendServer.CANCELLED, server.journeys.get(j.id).status);
        assertEquals("DRIVER CANCELLED AFTER TWO MINUTES", server.journeys.get(j.id).cancellationInformation.reason);
    }

    /** Seeds an ARRIVED trip, opens ActiveJourney (STARTED must reach the server), gets a fix and taps At destination. */
    private ActiveJourney atDestination(String carType, String card) {
        Journey j = trip(server, carType, card, "ARRIVED");
        LocationManager lm = gps();
        ActiveJourney a = Robolectric.buildActivity(ActiveJourney.class).setup().get();
        // Waits until both the server and the cache read STARTED, meaning the screen sent the
        // status and applied the reply.
        await(() -> "STARTED".equals(server.journeys.get(j.id).status) && "STARTED".equals(GlobalCache.getJourney().status));
        // The first started service must be the trail service. Popping it here also keeps it out
        // of later checks.
        assertEquals(LocationBackgroundService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        shadowOf(lm).simulateLocation(fix(4.65, -74.05));
        // Idling delivers the fix before the tap, so the destination sent is 4.65, -74.05.
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.btn_at_destination).performClick();
        return a;
    }

    // STARTED sent, trail service started; at destination a white cab gets its receipt and COMPLETED → Receipt,
    // "Taxi amarillo" → TaxiMeterFare with the position, a request without card → payment error, and At destination works again;
    // a location-client failure shows its dialog.
    @Test
    public void activeJourney() {
        // A Sedan with a card is expected to end at Receipt with a COMPLETED journey, a cost of
        // 7000, the fix as destination and the trail service stopped.
        atDestination("Sedan", "tok");
        awaitStarted(Receipt.class);
        Journey done = server.journeys.get(GlobalCache.getJourney().id);
        assertEquals(BackendServer.COMPLETED, done.status);
        assertEquals(7000, done.receipt.cost, 0.001);
        assertEquals(4.65, done.destinationLocation.latitude, 1e-9);
        assertEquals(-74.05, done.destinationLocation.longitude, 1e-9);
        // A stopped service shows the trail service ended with the trip.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());

        // Taxi amarillo leads to the fare screen instead and hands the fix over as latitude and
        // longitude extras. The 0 defaults below would fail if the extras were missing.
        atDestination("Taxi amarillo", "tok");
        Intent meter = awaitStarted(TaxiMeterFare.class);
        assertEquals(4.65, meter.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(-74.05, meter.getDoubleExtra("longitude", 0), 1e-9);

        // Without a card the server refuses payment, and the screen shows the error without
        // leaving or creating a receipt.
        ActiveJourney a = atDestination("Sedan", null);
        awaitDialog(a.getString(R.string.payment_error_message, "No credit card is on file for this request"));
        assertNull(server.journeys.get(GlobalCache.getJourney().id).receipt);
        // Giving the server-side request a card lets a second tap succeed, showing the button
        // still works after a failure.
        server.cabRequests.get(GlobalCache.getCabRequest().id).creditCardToken = "tok2";
        a.findViewById(R.id.btn_at_destination).performClick();
        awaitStarted(Receipt.class);
        // A new trail service instance is handed a connection failure directly, and its dialog is
        // awaited through the latest dialog shown.
        Robolectric.buildService(LocationBackgroundService.class).create().get().onConnectionFailed(new ConnectionResult(1));
        awaitDialog(a.getString(R.string.location_client_failure));
    }

    /**
     * Seeds a STARTED Taxi amarillo trip and opens the fare screen with destination 4.7, -74.1 in
     * the extras, the way ActiveJourney hands over the fix.
     */
    static TaxiMeterFare meter(BackendServer s, String card) {
        trip(s, "Taxi amarillo", card, "ARRIVED", "STARTED");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TaxiMeterFare.class).putExtra("latitude", 4.7).putExtra("longitude", -74.1);
        return Robolectric.buildActivity(TaxiMeterFare.class, i).setup().get();
    }

    // A fare in range makes the metered receipt, COMPLETED → Receipt; a request without card → payment error.
    @Test
    public void taxiMeterFare() {
        TaxiMeterFare t = meter(server, "tok");
        // 100000 is the highest fare accepted, and the metered receipt must cost exactly that.
        type(t, R.id.et_fare_amount, "100000");
        t.findViewById(R.id.btn_accept).performClick();
        awaitStarted(Receipt.class);
        Journey done = server.journeys.get(GlobalCache.getJourney().id);
        assertEquals(BackendServer.COMPLETED, done.status);
        assertEquals(100000, done.receipt.cost, 0.001);
        assertEquals(4.7, done.destinationLocation.latitude, 1e-9);
        assertEquals(BackendServer.COMPLETED, GlobalCache.getJourney().status);

        t = meter(server, null);
        // 3500 is the lowest fare accepted, so it passes the screen's own checks and the error
        // comes from the server's missing card.
        type(t, R.id.et_fare_amount, "3500");
        t.findViewById(R.id.btn_accept).performClick();
        awaitDialog(t.getString(R.string.payment_error_message, "No credit card is on file for this request"));
    }

    private Receipt openReceipt() {
        return Robolectric.buildActivity(Receipt.class).setup().get();
    }

    // Date and total shown; a rating reaches the server → Home; no rating → Home; a charged customer cancellation hides the rating.
    @Test
    public void receipt() {
        Journey j = trip(server, "Sedan", "tok", "ARRIVED", "STARTED");
        // The receipt and COMPLETED status are made directly on the server, so only the Receipt
        // screen itself is exercised.
        call(server, "POST", "journeys/" + j.id + "/generateReceipt", "latitude=4.7&longitude=-74.1");
        Journey done = EntityDeserializer.getObjectFor(call(server, "POST", "journeys/" + j.id + "/status", "status=COMPLETED"), Journey.class);
        GlobalCache.setJourney(done);
        Receipt r = openReceipt();
        // Compares against today's long date in the default locale, so the check follows the
        // machine's locale.
        assertTrue(((TextView) r.findViewById(R.id.tv_date)).getText().toString()
                .startsWith(DateFormat.getDateInstance(DateFormat.LONG).format(new Date())));
        assertEquals("$7,000.00", ((TextView) r.findViewById(R.id.tv_total_price)).getText().toString());
        ((RatingBar) r.findViewById(R.id.ratingBar)).setRating(4);
        r.findViewById(R.id.btn_done).performClick();
        awaitStarted(Home.class);
        // Ratings are kept per customer. Exactly one 4.0 is stored, and the cached journey is
        // cleared on the way Home.
        assertEquals(java.util.List.of(4.0), server.ratings.get(j.customerId));
        assertNull(GlobalCache.getJourney());

        GlobalCache.setJourney(done);
        // The same journey again with no rating: Home still opens and the count stays 1, so
        // nothing is sent without a rating.
        openReceipt().findViewById(R.id.btn_done).performClick();
        awaitStarted(Home.class);
        assertEquals(1, server.ratings.get(j.customerId).size());

        j = trip(server, "Sedan", "tok", "ARRIVED");
        // Cancelling with charge on an ARRIVED trip returns a journey whose receipt shows 5000 and
        // hides the rating controls.
        GlobalCache.setJourney(EntityDeserializer.getObjectFor(call(server, "POST", "customers/" + j.customerId + "/journeys/" + j.id
                + "/cancellationWithCharge", ""), Journey.class));
        r = openReceipt();
        assertEquals(View.GONE, r.findViewById(R.id.ratingBar).getVisibility());
        assertEquals(View.GONE, r.findViewById(R.id.tv_rate_your_ride).getVisibility());
        assertEquals("$5,000.00", ((TextView) r.findViewById(R.id.tv_total_price)).getText().toString());
    }

    /**
     * A 20x20 bitmap of one colour, compressed to PNG bytes, so different colours give different
     * images.
     */
    static byte[] png(int color) {
        Bitmap b = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The device gallery: any media content URI resolves to the given file. */
    static void gallery(File picked) {
        // Registered under the MediaStore authority, so every media content URI lands here. The
        // query ignores URI, projection and selection and returns one row whose DATA column holds
        // the picked file's path.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
                MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
                c.addRow(new Object[] {picked.getPath()});
                return c;
            }
            // The remaining operations return null or zero.
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
    }

    // The driver and the server's photo shown read-only; Edit → new email, ISD code, mobile, password → PUT → read-only; photo replaced.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void profile() throws Exception {
        int id = driver(server).id;
        // Image 1 is linked on both the server driver and the cached one, so the screen requests
        // and shows it.
        server.images.put("1", png(0xFF00FF00));
        server.drivers.get(id).profileImageId = "1";
        GlobalCache.getDriver().profileImageId = "1";
        Profile p = Robolectric.buildActivity(Profile.class).setup().get();
        EditText email = p.findViewById(R.id.et_email), mobile = p.findViewById(R.id.et_mobile), pass = p.findViewById(R.id.et_password);
        TextView code = p.findViewById(R.id.tv_international_code);
        ImageView photo = p.findViewById(R.id.iv_user_profile);
        assertEquals("Ana", ((EditText) p.findViewById(R.id.et_fname)).getText().toString());
        // Sign-up stored +57-3001234567, which the screen shows split into the code +57 and the
        // number 3001234567.
        assertEquals("3001234567", mobile.getText().toString());
        assertEquals("+57", code.getText().toString());
        assertFalse(email.isEnabled());
        // The photo arrives after a server request, so it is awaited rather than asserted.
        await(() -> photo.getDrawable() != null);

        p.findViewById(R.id.tv_next).performClick();
        email.setText("ana.ruiz@taxi.co");
        code.performClick();
        ListView list = p.findViewById(R.id.listView);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Scans the country list for Mexico's position; if Mexico were absent, getItem would
        // eventually throw.
        int mexico = 0;
        while (!"Mexico".equals(list.getAdapter().getItem(mexico))) mexico++;
        shadowOf(list).performItemClick(mexico);
        mobile.setText("5512345678");
        pass.setText("newpass1");

        photo.performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("tapping the photo in edit mode offers gallery or camera", picker);
        // Item 0 is the gallery choice, which starts an ACTION_PICK for a result.
        shadowOf(picker).clickOnItem(0);
        Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = new File(p.getCacheDir(), "new.png");
        try (OutputStream out = new FileOutputStream(picked)) {
            out.write(png(0xFFFF0000));
        }
        // No provider is registered for the media URI yet, so the path cannot be resolved and the
        // screen shows a toast instead.
        shadowOf(p).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals("Unable to fetch this picture. Please select another", ShadowToast.getTextOfLatestToast());
        gallery(picked);
        // With the gallery registered, the same result now resolves to the red PNG written above.
        shadowOf(p).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        p.findViewById(R.id.tv_right).performClick();
        Driver saved = server.drivers.get(id);
        await(() -> "ana.ruiz@taxi.co".equals(saved.emailAddress) && !email.isEnabled());
        // Mexico's +52 is stored joined to the new number with a hyphen, the same shape as the
        // sign-up phone.
        assertEquals("+52-5512345678", saved.mobileNumber);
        assertEquals("newpass1", saved.password);
        assertEquals(View.VISIBLE, p.findViewById(R.id.tv_next).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.tv_right).getVisibility());
        // The upload adds a second image, and the driver's profileImageId moves away from 1.
        await(() -> server.images.size() == 2 && !"1".equals(saved.profileImageId));
    }

    // Rating message, version dialog, legal link in the browser, back to Home.
    @Test
    public void about() {
        About a = Robolectric.buildActivity(About.class).setup().get();
        a.findViewById(R.id.tv_rate_on_apps_store).performClick();
        assertEquals(a.getString(R.string.rating_message), dialogText());
        a.findViewById(R.id.tv_version).performClick();
        assertEquals("1.0", dialogText());
        a.findViewById(R.id.tv_legal).performClick();
        Intent legal = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, legal.getAction());
        // The legal link opens as ACTION_VIEW on the legal_link string, and Back returns to Home.
        assertEquals(a.getString(R.string.legal_link), legal.getDataString());
        a.findViewById(R.id.btn_back).performClick();
        awaitStarted(Home.class);
    }
}
