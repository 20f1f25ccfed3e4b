/*
 * Robolectric tests of rules that Home applies: a request that arrives by push is not shown again
 * by polling, a journey left in progress is restored, the orientation toggle is kept, and the
 * no-show offer waits for its timer. They reuse HomeTest's static helpers to seed the backend and
 * launch Home, and they stop every Home's timers after each test.
 */
package com.dorrania.driver;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static com.dorrania.driver.HomeTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import Entity.Journey;
import Entity.Receipt;
import State.DriverState;

import com.dorrania.driver.activity.ActiveJourney;
import com.dorrania.driver.activity.Home;

import org.junit.After;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class HomeRulesTest extends AppTestBase {
    @After
    public void stopTimers() throws Exception { stopHomes(); }

    @Test // a pushed request is not shown again when polling brings it
    public void aPushedRequestIsNotShownAgainByPolling() {
        // The server holds two open Sedan requests, so polling alone would offer both.
        driver(server, "Sedan", 0, true);
        request(server, 1, "Sedan", "Calle 1");
        request(server, 2, "Sedan", "Calle 2");
        Home h = home();
        click(h, R.id.btn_off_duty);
        // Request 1 is pushed while off duty, so once on duty polling also finds it. Only the next
        // one, Calle 2, may appear after the decline.
        push("CAB_REQUEST_CREATED", 1);
        click(h, R.id.btn_on_duty);
        await(() -> showing(h, "Calle 1"));
        click(h, R.id.btn_decline_customer);
        awaitLong(() -> showing(h, "Calle 2"));
    }

    @Test // JourneyStateHandler: the server's latest journey decides the restored state or screen
    public void aJourneyLeftInProgressIsRestoredByItsStatus() {
        driver(server, "Sedan", 0, true);
        // The flag is set but the server has no journey, so Home falls back to waiting and clears
        // the flag.
        prefs().putJourneyInProgressKey();
        home();
        await(() -> Home.DRIVER_STATE == DriverState.WaitingForRequests);
        assertFalse(prefs().containsJourneyInProgressKey());
        // Each new journey gets the next id, so it is the latest one for driver 1 when the next
        // Home starts.
        journey(server, "CREATED", 0);
        Home created = home();
        await(() -> Home.DRIVER_STATE == DriverState.RequestAccepted && shown(created, R.id.ll_driver_arrived));
        journey(server, "ARRIVED", 0);
        Home arrived = home();
        await(() -> Home.DRIVER_STATE == DriverState.Arrived && shown(arrived, R.id.ll_customer_arrived));
        Receipt receipt = new Receipt();
        receipt.paymentType = "CREDIT_CARD";
        // STARTED leads to the active journey screen. Every other status here, given a receipt,
        // leads to the Receipt screen, and Home finishes.
        for (String status : new String[] {"STARTED", "PAYMENT PENDING", "COMPLETED", "CANCELLED"}) {
            journey(server, status, 0).receipt = status.equals("STARTED") ? null : receipt;
            Home h = home();
            await(() -> shadowOf(h).peekNextStartedActivity() != null);
            assertEquals(status.equals("STARTED") ? ActiveJourney.class.getName() : com.dorrania.driver.activity.Receipt.class.getName(), next(h));
            assertTrue(h.isFinishing());
        }
        // A CANCELLED journey made without a receipt keeps Home in the waiting state and removes
        // the flag, with no screen started.
        journey(server, "CANCELLED", 0);
        Home cancelled = home();
        await(() -> Home.DRIVER_STATE == DriverState.WaitingForRequests && !prefs().containsJourneyInProgressKey());
        assertNull(shadowOf(cancelled).getNextStartedActivity());
        assertTrue(shown(cancelled, R.id.ll_off_duty));
    }

    @Test // MenuController: each toggle stores the other orientation, which the next Home takes
    public void orientationToggleStoresTheOtherOrientation() {
        driver(server, "Sedan", 0, true);
        for (int expected : new int[] {SCREEN_ORIENTATION_PORTRAIT, SCREEN_ORIENTATION_LANDSCAPE}) {
            Home h = home();
            // Portrait is 1 and landscape is 0, so 1 - expected is the orientation stored by the
            // previous toggle, which the new Home takes. The first Home is landscape.
            assertEquals(1 - expected, h.getRequestedOrientation());
            click(h, R.id.menu_button);
            h.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_orientation));
            press(BUTTON_POSITIVE);
            // The toggle's choice is read back from the plain preferences file, where -1 stands
            // for nothing stored.
            assertEquals(expected, h.getSharedPreferences("MyPreferences", 0).getInt("Orientation", -1));
        }
    }

    @Test // the no-show offer comes 10 minutes after arrival, at once when those have passed
    public void noShowOfferWaitsTenMinutesFromArrival() {
        driver(server, "Sedan", 0, true);
        // Arrival 180000 ms ago, which is 3 minutes, leaves 7 minutes, or 420 s, until the
        // ten-minute offer.
        journey(server, "ARRIVED", 180000);
        Home h = home();
        await(() -> shown(h, R.id.ll_customer_arrived));
        // 419 s is one second short of the 420 s, so the offer is still hidden. One more second
        // shows it.
        idleFor(419);
        assertFalse(shown(h, R.id.ll_header_customer_no_show));
        idleFor(1);
        assertTrue(shown(h, R.id.ll_header_customer_no_show));
        // 600000 ms is the full ten minutes already passed, so the offer appears as soon as the
        // journey is restored.
        journey(server, "ARRIVED", 600000);
        Home late = home();
        await(() -> shown(late, R.id.ll_header_customer_no_show));
    }
}
