/*
 * Opens SplashScreen, takes the registration service it started, runs that intent through
 * GCMIntentService by hand, and checks that SignIn is the activity started next. It then sets
 * SignIn up from the received intent, as a device would.
 */
package com.dorrania.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorrania.driver.activity.SignIn;
import com.dorrania.driver.activity.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SmokeTest extends AppTestBase {
    @Test
    public void splashRegistersAndOpensSignIn() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Robolectric only queues started services and does not run them, so the splash's
        // registration must be popped here and executed below.
        Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(registration);
        Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SignIn.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(SignIn.class, next).setup();
    }
}
