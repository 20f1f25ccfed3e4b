/*
 * Checks edge rules of the trip screens against the server inherited from AppTestBase: fare
 * bounds, partial PIN entry, batching of the location trail, STARTED retries, profile validation
 * and a refused rating. Each case seeds state through TripTest's helpers, which call the server
 * over HTTP and fill GlobalCache, then drives one screen. It reads the outcome from the server's
 * maps. Negative checks first settle for a while, so a late request would have had time to land
 * before the assertion that nothing changed.
 */
package com.dorrania.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import Abstractions.GlobalCache;
import Entity.Driver;
import Entity.Journey;

import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RatingBar;

import com.dorrania.driver.activity.ActiveJourney;
import com.dorrania.driver.activity.Home;
import com.dorrania.driver.activity.Profile;
import com.dorrania.driver.activity.Receipt;
import com.dorrania.driver.activity.SecurityCode;
import com.dorrania.driver.activity.TaxiMeterFare;
import com.dorrania.driver.impl.LocationBackgroundService;

import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

public class TripRulesTest extends AppTestBase {
    /** Keeps the main looper running for a while, for checks that nothing more happens. */
    private static void settle(long millis) {
        // The condition only turns true once the deadline passes, so await keeps going for at
        // least millis and whatever is queued meanwhile gets to run.
        long end = System.currentTimeMillis() + millis;
        await(() -> System.currentTimeMillis() > end);
    }

    // Fare bounds: empty, under 3500 and over 100000 are each refused with their message, before any request.
    @Test
    public void fareOutOfBoundsIsRejected() {
        TaxiMeterFare t = TripTest.meter(server, "tok");
        String min = t.getString(R.string.fare_less_than_min_value), max = t.getString(R.string.fare_exceeds_max_value);
        // Each row holds the input and the expected dialog text, and the input doubles as the
        // assertion message. 3499 is one below and 100001 one above the values TripTest shows are
        // accepted (3500 and 100000).
        for (String[] c : new String[][] {{"", min}, {"3499", min}, {"100001", max}}) {
            ((EditText) t.findViewById(R.id.et_fare_amount)).setText(c[0]);
            t.findViewById(R.id.btn_accept).performClick();
            assertEquals(c[0], c[1], TripTest.dialogText());
        }
        settle(300);
        // No receipt on the server shows that none of the three refused clicks sent a request.
        assertNull(server.journeys.get(GlobalCache.getJourney().id).receipt);
    }

    // SecurityCodeTextWatcher: a partial code only moves the focus on; a full one is read box 1-2-3 whatever the typing order, leading zeros kept.
    @Test
    public void pinIsCheckedOnlyWhenComplete() {
        // Every draw from the server's Random returns 7; the assertion below shows the PIN it then
        // issues is 007, with leading zeros.
        server.random = new Random() {
            @Override
            public int nextInt(int bound) {
                return 7;
            }
        };
        assertEquals("007", TripTest.trip(server, "Sedan", "tok", "ARRIVED").pin);
        SecurityCode sc = Robolectric.buildActivity(SecurityCode.class).setup().get();
        EditText one = sc.findViewById(R.id.et_code_1), two = sc.findViewById(R.id.et_code_2), three = sc.findViewById(R.id.et_code_3);
        // Typing starts in the third box. One digit there moves focus to the first box, and one in
        // the first moves it to the second; with a box still empty, neither a dialog nor an
        // activity follows.
        three.requestFocus();
        three.setText("7");
        assertTrue(one.isFocused());
        one.setText("0");
        assertTrue(two.isFocused());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(sc).getNextStartedActivity());
        // The boxes now read 0, 0, 7 in order 1-2-3, matching 007 although 7 was typed first, so
        // the code is accepted and ActiveJourney starts.
        two.setText("0");
        assertEquals(ActiveJourney.class.getName(), shadowOf(sc).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Sends one fix per step at latitude 4 + i/1000 (i = 100 gives 4.100), then advances the main
     * looper clock one second so timed callbacks can fire between fixes.
     */
    private static void feed(LocationManager lm, int from, int to) {
        for (int i = from; i < to; i++) {
            shadowOf(lm).simulateLocation(TripTest.fix(4 + i / 1000.0, -74));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /**
     * Point i must come from fix first + i. Columns are latitude, longitude, altitude, time and
     * accuracy. Time is only bounded between the start of the case and now, because fix stamps the
     * wall clock.
     */
    private static void assertPoints(List<double[]> path, int first, long since) {
        for (int i = 0; i < path.size(); i++) {
            double[] p = path.get(i);
            assertArrayEquals(new double[] {4 + (first + i) / 1000.0, -74, 2600, 5}, new double[] {p[0], p[1], p[2], p[4]}, 1e-9);
            assertTrue(p[3] >= since && p[3] <= System.currentTimeMillis());
        }
    }

    // LocationBackgroundService: without a journey id nothing is sent; fixes go out in batches of 10, the rest when the service is destroyed.
    @Test
    public void trailIsSentInBatchesOfTen() {
        long since = System.currentTimeMillis();
        LocationManager lm = TripTest.gps();
        // Created before trip() caches any journey, so this instance has no journey id. Neither
        // its ten fixes nor its destroy may add points, and that is confirmed when the path is
        // still empty further down.
        ServiceController<LocationBackgroundService> noJourney = Robolectric.buildService(LocationBackgroundService.class).create().startCommand(0, 1);
        Journey j = TripTest.trip(server, "Sedan", "tok", "ARRIVED", "STARTED");
        feed(lm, 0, 10);
        noJourney.destroy();

        ServiceController<LocationBackgroundService> svc = Robolectric.buildService(LocationBackgroundService.class).create().startCommand(0, 1);
        // The server's own list for the journey, so the awaits below see points as they arrive.
        List<double[]> path = server.journeyPaths.get(j.id);
        // Fixes 100 to 108 are nine, one short of a batch, so the path must still be empty after
        // settling.
        feed(lm, 100, 109);
        settle(500);
        assertTrue(path.isEmpty());
        // The tenth fix (i = 109) completes the batch, and points 100 to 109 arrive together.
        feed(lm, 109, 110);
        await(() -> path.size() == 10);
        assertPoints(path, 100, since);
        // Three more stay below the batch size, so the count holds at 10 until destroy flushes
        // them, giving 13 in order.
        feed(lm, 110, 113);
        settle(300);
        assertEquals(10, path.size());
        svc.destroy();
        await(() -> path.size() == 13);
        assertPoints(path, 100, since);
    }

    // ActiveJourney: STARTED is retried three times after server errors, then given up.
    @Test
    public void startedIsRetriedThreeTimes() {
        Journey j = TripTest.trip(server, "Sedan", "tok", "ARRIVED");
        AtomicInteger calls = new AtomicInteger();
        // The server's clock fails its first four reads and would succeed on a fifth. A count that
        // stays at 4 after settling therefore means one attempt plus three retries and no further
        // try.
        server.clock = () -> {
            if (calls.incrementAndGet() <= 4) throw new IllegalStateException("backend down");
            return System.currentTimeMillis();
        };
        Robolectric.buildActivity(ActiveJourney.class).setup();
        await(() -> calls.get() == 4);
        settle(1000);
        assertEquals(4, calls.get());
        // Both the server's status and the cached one stay ARRIVED, so a failed STARTED is not
        // applied locally.
        assertEquals("ARRIVED", server.journeys.get(j.id).status);
        assertEquals("ARRIVED", GlobalCache.getJourney().status);
    }

    // Profile submit: an invalid email, a mobile with other than digits or a short password marks its field and sends nothing.
    @Test
    public void profileRejectsInvalidFields() {
        Driver d = TripTest.driver(server);
        Profile p = Robolectric.buildActivity(Profile.class).setup().get();
        // tv_next switches the profile into edit mode before the fields are changed.
        p.findViewById(R.id.tv_next).performClick();
        EditText email = p.findViewById(R.id.et_email), mobile = p.findViewById(R.id.et_mobile), pass = p.findViewById(R.id.et_password);
        EditText[] fields = {email, mobile, pass};
        // Each row breaks exactly one field while the other two stay valid: the email has no
        // domain, the mobile contains a hyphen, the password has five characters.
        String[][] cases = {{"ana@", "3001234567", "secret9"}, {"ana@taxi.co", "300-1234", "secret9"}, {"ana@taxi.co", "3001234567", "short"}};
        int[] errors = {R.string.EmailErrorMessage, R.string.MobileErrorMessage, R.string.PasswordErrorMessage};
        for (int i = 0; i < 3; i++) {
            for (int k = 0; k < 3; k++) fields[k].setText(cases[i][k]);
            p.findViewById(R.id.tv_right).performClick();
            assertEquals(p.getString(errors[i]), String.valueOf(fields[i].getError()));
            // Removes the mark so each field starts the next round unmarked.
            fields[i].setError(null);
        }
        settle(300);
        // Email and password still hold their sign-up values, so no refused submit sent an update.
        assertEquals(d.emailAddress, server.drivers.get(d.id).emailAddress);
        assertEquals("secret1", server.drivers.get(d.id).password);
    }

    // Receipt: a rating the server refuses still leads Home.
    @Test
    public void refusedRatingStillLeadsHome() {
        Journey j = TripTest.trip(server, "Sedan", "tok", "ARRIVED");
        // The cached journey now names customer 99, whom trip() never created, and the case
        // expects the server to refuse the rating. The empty Entity.Receipt gives the screen a
        // receipt to show.
        j.customerId = 99;
        j.receipt = new Entity.Receipt();
        Receipt r = Robolectric.buildActivity(Receipt.class).setup().get();
        ((RatingBar) r.findViewById(R.id.ratingBar)).setRating(2);
        r.findViewById(R.id.btn_done).performClick();
        TripTest.awaitStarted(Home.class);
        // Home opened although the server stored no rating.
        assertTrue(server.ratings.isEmpty());
    }
}
