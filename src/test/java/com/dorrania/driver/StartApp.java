/*
 * Runs one host-side walk through the app. It starts the backend and points the app at it, then
 * builds SplashScreen and loops over one step. Each step drains the main looper, saves a
 * screenshot, executes queued GCMIntentService intents and builds the activity that was started
 * next from its intent. The loop ends at the first screen that starts nothing; that screen's name
 * is printed and the backend is stopped last, since every step may still call it.
 */
package com.dorrania.driver;

import static org.robolectric.Shadows.shadowOf;

import Utils.RESTClient;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import backend.BackendServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's host part, not a test: the in-memory backend on 127.0.0.1, then
 * the launcher SplashScreen, following the services and screens the app starts by itself. Each
 * screen reached is saved as a PNG under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Uses the same service username and password constants the app's RESTClient holds, so the
        // app's requests carry credentials this server accepts.
        BackendServer server = BackendServer.start(0, RESTClient.SERVICE_USERNAME, RESTClient.SERVICE_PASSWORD);
        server.useForApp();
        System.out.println("Backend at " + server.url());
        Application app = RuntimeEnvironment.getApplication();
        Activity screen = Robolectric.buildActivity(com.dorrania.driver.activity.SplashScreen.class).setup().get();
        int shot = 0;
        while (true) {
            // Idling runs every posted task first, so the screenshot shows the settled screen and
            // any services or activities it started are already queued when read below.
            shadowOf(Looper.getMainLooper()).idle();
            save(screen, ++shot);
            Intent service;
            // Every queued service is popped. Only GCMIntentService is executed, synchronously
            // through handleIntent, and that can itself start the next screen; other services are
            // dropped.
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                if (service.getComponent().getClassName().equals(GCMIntentService.class.getName())) {
                    Robolectric.buildIntentService(GCMIntentService.class, service).create().handleIntent();
                }
            }
            // Starts made through the application context are recorded on the application's shadow
            // and starts made by the activity on its own shadow, so both are checked, application
            // first.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(screen).getNextStartedActivity();
            }
            if (next == null) {
                break;
            }
            // asSubclass throws ClassCastException if the started component is not an Activity,
            // ending the walk with an error rather than a wrong cast.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
        }
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
        server.stop();
    }

    /**
     * The decor view has its size from the layout done by setup(), and NATIVE graphics mode makes
     * draw produce real pixels. Names carry the step number, for example 1-SplashScreen.png, so a
     * screen reached twice is not overwritten.
     */
    private static void save(Activity screen, int number) throws Exception {
        View view = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // mkdirs returns false when the folder already exists; only its existence matters here.
        dir.mkdirs();
        File file = new File(dir, number + "-" + screen.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
