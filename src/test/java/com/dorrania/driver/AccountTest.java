/*
 * Robolectric tests for the driver's sign-in and registration screens, run against the in-memory
 * backend from AppTestBase. Each test launches real activities, types into fields and clicks
 * views. It then checks the next started intent, the dialogs and toasts shown, and the backend's
 * maps of drivers, driver info, cars and images. Private helpers launch a screen, follow the
 * activity it started, wait for asynchronous answers through await, and check a field's error text
 * after a click. seedDriver stores one known driver, with an optional car, so that sign-in has an
 * account to match.
 */
package com.dorrania.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import Abstractions.GlobalCache;

import Entity.Car;
import Entity.Company;
import Entity.Driver;

import Utils.RESTClient;
import Utils.SecurePreferences;
import Utils.SecureVault;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.*;

import backend.BackendServer;

import com.dorrania.driver.activity.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {

    // Sign in saves the credentials and goes to ChooseCab; the next launch signs in by itself.
    @Test
    public void signInRemembersDriver() {
        // With a null car id the driver has no current car, which is why sign-in leads to
        // ChooseCab here and to GPSCheck in the next test.
        Driver d = seedDriver(null);
        SignIn signIn = launch(SignIn.class);
        type(signIn, R.id.et_sign_in_email, "ana@taxi.co");
        type(signIn, R.id.et_sign_in_password, "secret1");
        click(signIn, R.id.btn_login);
        // next waits for the started activity because the sign-in answer arrives asynchronously.
        assertEquals(ChooseCab.class.getName(), next(signIn).getComponent().getClassName());
        assertTrue(server.driverInfo.get(d.id).loggedIn);
        assertEquals("ANDROID", server.driverInfo.get(d.id).deviceType);
        // A new vault is opened from the activity, so these assertions read what sign-in wrote to
        // storage, not state held in memory.
        SecurePreferences prefs = new SecureVault(signIn).getDriverPreference();
        assertEquals("ana@taxi.co", prefs.getString("USERNAME"));
        assertEquals("secret1", prefs.getString("PASSWORD"));
        assertEquals(Integer.toString(d.id), prefs.getString("DRIVERID"));
        // Clearing the server's logged-in flag lets the second launch prove that it signs in again
        // by itself from the saved credentials, with nothing typed.
        server.driverInfo.get(d.id).loggedIn = false;
        assertEquals(ChooseCab.class.getName(), next(launch(SignIn.class)).getComponent().getClassName());
        assertTrue(server.driverInfo.get(d.id).loggedIn);
        assertEquals(d.id, GlobalCache.getDriver().id);
    }

    // A wrong password shows the server's message; a driver with a car goes to GPSCheck.
    @Test
    public void signInWrongPasswordThenCarDriverToGpsCheck() {
        // Car id 1001 gives the seeded driver a current car, which sends a successful sign-in to
        // GPSCheck.
        seedDriver(1001);
        SignIn signIn = launch(SignIn.class);
        type(signIn, R.id.et_sign_in_email, "ana@taxi.co");
        type(signIn, R.id.et_sign_in_password, "wrong99");
        click(signIn, R.id.btn_login);
        awaitDialog("Invalid email address or password");
        // A failed sign-in must leave no saved credentials behind.
        assertNull(new SecureVault(signIn).getDriverPreference().getString("USERNAME"));
        type(signIn, R.id.et_sign_in_password, "secret1");
        click(signIn, R.id.btn_login);
        assertEquals(GPSCheck.class.getName(), next(signIn).getComponent().getClassName());
    }

    // Rules: bad email, empty and short password are flagged and nothing is sent.
    @Test
    public void signInFieldErrors() {
        Driver d = seedDriver(null);
        SignIn signIn = launch(SignIn.class);
        // Each assertError types into one field, clicks login and compares that field's error
        // text. The email is made valid before the password checks so that they are reached.
        assertError(signIn, R.id.et_sign_in_email, "driver@", R.id.btn_login, R.string.EmailAddressErrorMessage);
        type(signIn, R.id.et_sign_in_email, "ana@taxi.co");
        assertError(signIn, R.id.et_sign_in_password, "", R.id.btn_login, R.string.PasswordErrorMessage);
        // Five characters count as too short. The seeded seven-character password passes in the
        // other tests.
        assertError(signIn, R.id.et_sign_in_password, "abc12", R.id.btn_login, R.string.PasswordShortErrorMessage);
        // With no driver info entry, no sign-in request reached the backend.
        assertNull(server.driverInfo.get(d.id));
        assertNull(shadowOf(signIn).getNextStartedActivity());
    }

    // Forgot password opens the browser; MoreInfo shows three images by next and tap, left closes it.
    @Test
    public void forgotPasswordAndMoreInfo() {
        SignIn signIn = launch(SignIn.class);
        click(signIn, R.id.tv_forgot_password);
        // Forgot password starts an external view intent, not another screen of the app.
        Intent browser = shadowOf(signIn).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:8080/user/forgot_password?user_type=drivers", browser.getDataString());
        click(signIn, R.id.more_info);
        MoreInfo info = follow(signIn, MoreInfo.class);
        ImageView image = info.findViewById(R.id.more_info_view);
        // getCreatedFromResId tells which drawable resource the image view currently shows.
        assertEquals(R.drawable.english_1, shadowOf(image.getDrawable()).getCreatedFromResId());
        click(info, R.id.tv_next);
        assertEquals(R.drawable.english_2, shadowOf(image.getDrawable()).getCreatedFromResId());
        // The image itself also advances the pages. A tap on the third and last page finishes the
        // screen.
        image.performClick();
        assertEquals(R.drawable.english_3, shadowOf(image.getDrawable()).getCreatedFromResId());
        image.performClick();
        assertTrue(info.isFinishing());
        // A new MoreInfo checks that the left control closes it from the first page.
        MoreInfo again = launch(MoreInfo.class);
        click(again, R.id.tv_left);
        assertTrue(again.isFinishing());
    }

    // Account, profile with camera photo, standalone car, success, back to SignIn.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void registerStandaloneDriver() throws Exception {
        CreateAccount account = launch(CreateAccount.class);
        ListView codes = account.findViewById(R.id.listView);
        // The country code list stays hidden until the code field is tapped.
        assertEquals(View.GONE, codes.getVisibility());
        TextView code = account.findViewById(R.id.tv_international_code);
        // Three picks in turn check that each choice replaces the previous code and hides the list
        // again. The last one, +57, is the code carried forward.
        for (String[] pick : new String[][] {{"Guyana", "+592"}, {"Cyprus", "+357"}, {"Colombia", "+57"}}) {
            click(account, R.id.tv_international_code);
            assertEquals(View.VISIBLE, codes.getVisibility());
            int row = 0;
            while (!pick[0].equals(codes.getAdapter().getItem(row))) row++;
            // Clicking the matching row by position selects that country, just as a user tap
            // would.
            codes.performItemClick(null, row, row);
            assertEquals(View.GONE, codes.getVisibility());
            assertEquals(pick[1], code.getText().toString());
        }
        type(account, R.id.et_email, "new@taxi.co");
        type(account, R.id.et_mobile, "3001234567");
        type(account, R.id.et_password, "secret1");
        type(account, R.id.et_retype_password, "secret1");
        click(account, R.id.tv_next);
        Intent toProfile = next(account);
        // Worked example: code +57 and mobile 3001234567 are joined with a hyphen into
        // +57-3001234567, which is passed to the profile screen.
        assertEquals("+57-3001234567", toProfile.getStringExtra("phoneNumber"));

        // Registers the Media provider under the media store authority, so the camera flow's call
        // to the store gets an answer.
        Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
        CreateProfile profile = launch(CreateProfile.class, toProfile);
        profile.findViewById(R.id.iv_user_profile).performClick();
        // Item 1 of the photo source dialog is the camera, as the capture intent checked below
        // shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent camera = shadowOf(profile).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The capture intent names its output file, and the test writes the picture to that path
        // itself.
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // A result that arrives before the file exists produces the cannot-fetch toast, which
        // covers an empty capture.
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertEquals("Unable to fetch this picture. Please select another", ShadowToast.getTextOfLatestToast());
        shot.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // A 400 by 300 PNG is written so that the second result finds a real image to use.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, new Intent());
        type(profile, R.id.et_fname, "Ana");
        type(profile, R.id.et_lname, "Ruiz");
        click(profile, R.id.tv_next);
        assertEquals(DriverType.class.getName(), next(profile).getComponent().getClassName());
        // Only one driver exists on the server in this test, so the first value is the newly
        // created one.
        Driver created = server.drivers.values().iterator().next();
        assertEquals("Ana", created.firstName);
        assertEquals("+57-3001234567", created.mobileNumber);
        assertEquals("secret1", created.password);
        // The profile image is uploaded after the driver is created, so its id is awaited. The
        // bytes stored on the server must equal the written file exactly.
        await(() -> created.profileImageId != null);
        assertArrayEquals(Files.readAllBytes(shot.toPath()), server.images.get(created.profileImageId));

        DriverType driverType = launch(DriverType.class);
        click(driverType, R.id.btn_standalone_driver);
        CreateCab cab = follow(driverType, CreateCab.class);
        ((Spinner) cab.findViewById(R.id.sp_cab_type)).setSelection(1);
        type(cab, R.id.et_cab_model, "Chevrolet Aveo");
        type(cab, R.id.et_cab_number, "ABC-123");
        click(cab, R.id.tv_next);
        assertEquals(RegSuccess.class.getName(), next(cab).getComponent().getClassName());
        assertEquals("Sedan", created.currentCar.carType);
        assertEquals("ABC-123", created.currentCar.carNumber);
        assertEquals("Chevrolet Aveo", server.cars.get(created.currentCar.id).carModel);
        // carDriver maps a car id to the id of the driver linked to it.
        assertEquals(Integer.valueOf(created.id), server.carDriver.get(created.currentCar.id));

        RegSuccess success = launch(RegSuccess.class);
        click(success, R.id.btn_accept);
        assertEquals(SignIn.class.getName(), shadowOf(success).getNextStartedActivity().getComponent().getClassName());
    }

    // Rules: CreateAccount and CreateCab field errors in order; a registered email gets the server's message.
    @Test
    public void registrationFieldErrors() {
        seedDriver(null);
        CreateAccount account = launch(CreateAccount.class);
        // The checks follow the screen's field order, and each field is fixed before the next
        // field's error can appear.
        assertError(account, R.id.et_email, "ana@", R.id.tv_next, R.string.EmailErrorMessage);
        type(account, R.id.et_email, "ana@taxi.co");
        // A hyphen is not a digit, so the mobile validator rejects 300-12 while 30012 passes.
        assertError(account, R.id.et_mobile, "300-12", R.id.tv_next, R.string.MobileErrorMessage);
        type(account, R.id.et_mobile, "30012");
        assertError(account, R.id.et_password, "", R.id.tv_next, R.string.PasswordErrorMessage);
        assertError(account, R.id.et_password, "abc12", R.id.tv_next, R.string.PasswordShortErrorMessage);
        type(account, R.id.et_password, "secret1");
        assertError(account, R.id.et_retype_password, "", R.id.tv_next, R.string.PasswordErrorMessage);
        // A retyped password that differs from the first gives the confirm error. An empty one
        // gives the general password error.
        assertError(account, R.id.et_retype_password, "secret2", R.id.tv_next, R.string.ConfirmPasswordErrorMessage);
        type(account, R.id.et_retype_password, "secret1");
        click(account, R.id.tv_next);
        // The seeded driver's email is already taken, so the backend answers with its message and
        // no screen is started.
        awaitDialog("The email address ana@taxi.co is already registered");
        assertNull(shadowOf(account).getNextStartedActivity());

        CreateCab cab = launch(CreateCab.class);
        assertError(cab, R.id.et_cab_model, "", R.id.tv_next, R.string.CarModelErrorMessage);
        type(cab, R.id.et_cab_model, "Aveo");
        assertError(cab, R.id.et_cab_number, "", R.id.tv_next, R.string.CarNumberErrorMessage);
        // Neither empty-field case reached the server, so no car was linked to a driver.
        assertTrue(server.carDriver.isEmpty());
    }

    // A failed load is shown and closes the loading dialog; with no companies Done does nothing;
    // DriverType's company button; companies shown to drivers fill the spinner; Done links the driver to the chosen one.
    @Test
    public void companyPick() {
        Driver d = seedDriver(null);
        GlobalCache.setDriver(d);
        // Pointing BASE_URL at an unknown path makes the company fetch fail. The app fills the two
        // format slots, giving the /none/companies/ path named in the backend's error.
        RESTClient.BASE_URL = server.url() + "/none/%s/%s";
        launch(CompanyCabList.class);
        // The first dialog shown is the loading one. It is captured before the error dialog
        // arrives, so its closing can be checked.
        Dialog loading = ShadowDialog.getShownDialogs().get(0);
        awaitDialog("No such resource: /none/companies/");
        assertFalse(loading.isShowing());
        // useForApp points the client back at the backend's normal address.
        server.useForApp();
        List<Company> all = server.data.companies.companies;
        // Emptying the company list checks the empty case. The saved list is put back for the next
        // phase.
        server.data.companies.companies = new ArrayList<>();
        CompanyCabList none = launch(CompanyCabList.class);
        // The spinner adapter is set once the answer arrives, even when it holds no companies.
        await(() -> ((Spinner) none.findViewById(R.id.spinner_company_cab_list)).getAdapter() != null);
        click(none, R.id.tv_next);
        assertNull(shadowOf(none).getNextStartedActivity());
        server.data.companies.companies = all;
        DriverType driverType = launch(DriverType.class);
        click(driverType, R.id.btn_company);
        CompanyCabList list = follow(driverType, CompanyCabList.class);
        Spinner spinner = list.findViewById(R.id.spinner_company_cab_list);
        await(() -> spinner.getAdapter() != null);
        // The spinner holds two entries, and entry 1 is the company chosen below.
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals("Flota Andina", spinner.getAdapter().getItem(1));
        spinner.setSelection(1);
        click(list, R.id.tv_next);
        assertEquals(RegSuccess.class.getName(), next(list).getComponent().getClassName());
        // Done stores the chosen company id, 2, on the server. It also marks the cached driver as
        // not standalone, stored as the string false.
        assertEquals(Integer.valueOf(2), server.driverInfo.get(d.id).companyId);
        assertEquals("false", d.isStandAloneDriver);
    }

    // The registration request message's button opens SignIn.
    @Test
    public void registrationRequestMessageOpensSignIn() {
        RegistrationRequestMessage message = launch(RegistrationRequestMessage.class);
        click(message, R.id.btn_accept);
        assertEquals(SignIn.class.getName(), shadowOf(message).getNextStartedActivity().getComponent().getClassName());
        assertTrue(message.isFinishing());
    }

    // No car gives an empty list; the company's cars are listed; a tap links that car and opens GPSCheck; a server error is shown.
    @Test
    public void chooseCab() {
        Driver d = seedDriver(null);
        GlobalCache.setDriver(d);
        // The server has no company info for this driver, so the car list arrives empty and the
        // loading dialog is closed.
        ListView none = launch(ChooseCab.class).findViewById(R.id.listView);
        await(() -> none.getAdapter() != null);
        assertEquals(0, none.getAdapter().getCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Giving the driver company 1 makes that company's two cars appear in the list.
        server.driverInfo.put(d.id, new BackendServer.DriverInfo());
        server.driverInfo.get(d.id).companyId = 1;
        ChooseCab choose = launch(ChooseCab.class);
        ListView cars = choose.findViewById(R.id.listView);
        await(() -> cars.getAdapter() != null);
        assertEquals(2, cars.getAdapter().getCount());
        assertTrue(cars.getAdapter().getItem(1).toString().contains("SXT-512"));
        // Tapping row 1 links car 1002 to the driver, both on the server and in the global cache.
        cars.performItemClick(null, 1, 1);
        assertEquals(GPSCheck.class.getName(), next(choose).getComponent().getClassName());
        assertEquals(1002, server.drivers.get(d.id).currentCar.id);
        assertEquals(1002, GlobalCache.getDriver().currentCar.id);

        // A driver id the backend does not know brings back its error text in a dialog.
        Driver unknown = new Driver();
        unknown.id = 99;
        GlobalCache.setDriver(unknown);
        launch(ChooseCab.class);
        awaitDialog("No driver 99");
    }

    // GPS off shows a dialog opening location settings; GPS on at resume goes to Home.
    @Test
    public void gpsCheck() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // GPS is disabled before setup, so GPSCheck shows its dialog instead of moving on.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<GPSCheck> controller = Robolectric.buildActivity(GPSCheck.class).setup();
        GPSCheck check = controller.get();
        assertNull(shadowOf(check).getNextStartedActivity());
        assertEquals(check.getString(R.string.gps_disabled_message), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // A condition that is always true makes await drain the main looper once, so the work the
        // button posted runs.
        await(() -> true);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(check).getNextStartedActivity().getAction());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Pausing and resuming runs the check again, now with GPS on, which opens Home and
        // finishes the screen.
        controller.pause().resume();
        assertEquals(Home.class.getName(), shadowOf(check).getNextStartedActivity().getComponent().getClassName());
        assertTrue(check.isFinishing());
    }

    /** The device's media store: the platform has it scan a camera's output file (targetSdk < 30). */
    public static class Media extends ContentProvider {
        /**
         * call answers any method with a file Uri for the path passed as arg, under EXTRA_STREAM.
         * The other operations are stubs that return empty results.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The id is always 1, so the driverInfo lookups by d.id all reach the same entry. A non-null
     * carId adds a current car, which changes where sign-in leads.
     */
    private Driver seedDriver(Integer carId) {
        Driver d = new Driver();
        d.id = 1;
        d.emailAddress = "ana@taxi.co";
        d.password = "secret1";
        d.firstName = "Ana";
        d.lastName = "Ruiz";
        d.mobileNumber = "+57-3001234567";
        d.isActive = true;
        if (carId != null) {
            d.currentCar = new Car();
            d.currentCar.id = carId;
            d.currentCar.carType = "Taxi amarillo";
            d.currentCar.carModel = "Hyundai Atos 2012";
            d.currentCar.carNumber = "SXT-481";
        }
        server.drivers.put(d.id, d);
        return d;
    }

    private static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    private static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup runs the activity through create, start and resume and makes it visible, so the
        // returned screen is ready for clicks.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Launches the screen that the given one started, which must be of the given type. */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the queue, so each started screen can be
        // followed only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return launch(type, intent);
    }

    private static Intent next(Activity from) {
        // peek leaves the intent queued while waiting, and get then removes it, so a later call
        // sees the next one.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void awaitDialog(String message) {
        // Waits until the newest alert shows exactly this message. An older or different dialog
        // does not satisfy it.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && message.equals(dialogMessage()));
    }

    private static void assertError(Activity a, int field, String text, int button, int message) {
        type(a, field, text);
        click(a, button);
        // String.valueOf turns a missing error into the text null, so the test fails with a
        // mismatch instead of a NullPointerException.
        assertEquals(a.getString(message), String.valueOf(((EditText) a.findViewById(field)).getError()));
    }
}
