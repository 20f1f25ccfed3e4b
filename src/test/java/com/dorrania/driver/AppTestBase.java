/*
 * Shared base for Robolectric app tests. Before each test it starts an in-memory backend, points
 * the app's REST client at it and resets the static app state that would otherwise carry from one
 * test to the next. After each test it stops the backend. await lets tests wait for network
 * answers that arrive on worker threads by draining the main looper until a condition holds.
 */
package com.dorrania.driver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import Abstractions.GlobalCache;
import Utils.RESTClient;

import android.os.Looper;

import backend.BackendServer;

import com.dorrania.driver.activity.Home;
import com.dorrania.driver.impl.CabBookingOrchestrator;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test gets a fresh in-memory backend and a clean app state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BackendServer server;

    @Before
    public void startBackend() throws Exception {
        // Starts the backend with the REST client's own service credentials.
        server = BackendServer.start(0, RESTClient.SERVICE_USERNAME, RESTClient.SERVICE_PASSWORD);
        server.useForApp();
        GlobalCache.clean();
        GlobalCache.setRegistrationId(null);
        GlobalCache.setLocale(null);
        // Home keeps its driver state and on-top flag in static fields, so they are reset here.
        Home.DRIVER_STATE = null;
        Home.isActivityOnTop = true;
        // The arrived-request collection is a private static field, so reflection clears it.
        // Otherwise requests from one test would still be held in the next.
        Field shown = CabBookingOrchestrator.class.getDeclaredField("cabRequestsArrived");
        shown.setAccessible(true);
        ((Collection<?>) shown.get(null)).clear();
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /** Runs the main looper until the condition holds; loopj answers arrive from worker threads. */
    protected static void await(BooleanSupplier condition) {
        // Allows 10 seconds. Each pass runs the queued main-looper tasks, checks the condition,
        // then sleeps 20 ms so worker threads can post their answers.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met within 10 s");
    }
}
