/*
 * Driver login screen. onCreate applies the stored orientation, clears GlobalCache and sets its
 * locale. It then binds the fields and listeners, caches the GCM registration id and, if
 * credentials were saved earlier, fills them in and signs in automatically. The order matters:
 * setEditText must run before anything touching the fields, the GCM id must be cached before a
 * sign-in sends it, and autoSignInIfOldUser assigns the preferences that the success callback
 * writes to. performSignIn validates the input, posts it and, on success, caches the Driver, saves
 * the credentials and opens ChooseCab or GPSCheck.
 */
package com.dorrania.driver.activity;

import Abstractions.GlobalCache;
import Abstractions.RESTAsyncResponseHandler;

import Entity.Driver;

import Utils.EntityDeserializer;
import Utils.Helper;
import Utils.ParamsBuilder;
import Utils.RESTClient;
import Utils.SecurePreferences;
import Utils.SecureVault;

import Validators.EmailValidator;
import Validators.PasswordValidator;
import Validators.PlainTextValidator;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.dorrania.driver.R;
import com.dorrania.driver.impl.AbstractActivity;
import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.RequestParams;

public class SignIn extends AbstractActivity {

	private EditText emailAddress, password;
	private ProgressDialog progressDialog;
	private SecurePreferences preferences;
	/**
	 * Public and static, holding the orientation requested when this screen was last created, so
	 * it can be read without an instance.
	 */
	public static int currentOrientation;
	private SharedPreferences sharedPreferencesOrientation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		sharedPreferencesOrientation = getSharedPreferences("MyPreferences",
				Context.MODE_PRIVATE);
		setRequestedOrientation(sharedPreferencesOrientation.getInt(
				"Orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
		super.onCreate(savedInstanceState, R.layout.sign_in);
		currentOrientation = getRequestedOrientation();
		Crittercism.leaveBreadcrumb("Signin");

		// Every creation of this screen wipes cached state, so a return here starts from an empty
		// cache.
		GlobalCache.clean();
		GlobalCache.setLocale(getResources().getString(R.string.language));

		setEditText();
		setupOnClickEvents();
		setHint();
		checkAndSetGCMRegistration();
		autoSignInIfOldUser();
	}

	private void autoSignInIfOldUser() {
		SecureVault vault = new SecureVault(this);
		// Assigns the preferences field that performSignIn's success callback writes to, so this
		// must run before any sign-in can succeed.
		preferences = vault.getDriverPreference();

		// Both keys are required; if only one is present the driver signs in by hand.
		if (preferences.containsKey("USERNAME")
				&& preferences.containsKey("PASSWORD")) {
			emailAddress.setText(preferences.getString("USERNAME"));
			password.setText(preferences.getString("PASSWORD"));
			performSignIn();
		}
	}

	private void checkAndSetGCMRegistration() {
		// A registration id already in the cache is kept; only a missing one is fetched from
		// GCMRegistrar.
		if (GlobalCache.getRegistrationId() == null) {
			GlobalCache
					.setRegistrationId(GCMRegistrar.getRegistrationId(this));
		}
	}

	private void setHint() {
		Helper.setHintText(password, getString(R.string.tv_s_password));
	}

	private void setEditText() {
		emailAddress = (EditText) findViewById(R.id.et_sign_in_email);
		password = (EditText) findViewById(R.id.et_sign_in_password);
	}

	private void setupOnClickEvents() {
		password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Pressing Done on the keyboard in the password field signs in; returning false
				// lets the system handle the action as well.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					performSignIn();
				}
				return false;
			}
		});

		findViewById(R.id.btn_login).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						performSignIn();
					}
				});

		findViewById(R.id.btn_signup_from_login).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						startActivity(new Intent(SignIn.this,
								CreateAccount.class));
					}
				});

		findViewById(R.id.tv_forgot_password).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The port and path are appended directly to SERVICE_URL, so that constant
						// must not already include a port or trailing path.
						String url = RESTClient.SERVICE_URL
								+ ":8080/user/forgot_password?user_type=drivers";
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						startActivity(i);
					}
				});
		findViewById(R.id.more_info).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(SignIn.this, MoreInfo.class));
					}
				});
	}

	private void performSignIn() {

		// setErrorIfInvalid returns true when the field fails its validator. The email check runs
		// first, then two password checks, and the first failure stops sign-in with its own
		// message.
		if (Helper
				.setErrorIfInvalid(emailAddress,
						getString(R.string.EmailAddressErrorMessage),
						new EmailValidator())) {
			return;
		}
		if (Helper.setErrorIfInvalid(password,
				getString(R.string.PasswordErrorMessage),
				new PlainTextValidator())) {
			return;
		}

		if (Helper.setErrorIfInvalid(password,
				getString(R.string.PasswordShortErrorMessage),
				new PasswordValidator())) {
			return;
		}
		
		// The dialog is not cancelable, so the driver waits for the request to finish; it is also
		// handed to the response handler.
		progressDialog = ProgressDialog.show(SignIn.this, "",
				getString(R.string.signingin), false, false);

		new RESTClient().forDriver()
				.forUserLogin()
				.post(getSignInParams(),
						new RESTAsyncResponseHandler(SignIn.this,
								progressDialog) {
							@Override
							public void onSuccess(String response) {
								Driver driver = EntityDeserializer
										.getObjectFor(response, Driver.class);
								GlobalCache.setDriver(driver);

								// Credentials are stored only after a successful login, so the
								// next creation of this screen signs in automatically with them.
								preferences.put("USERNAME", emailAddress
										.getText().toString());
								preferences.put("PASSWORD", password.getText()
										.toString());
								preferences.put("DRIVERID",
										Integer.toString(driver.id));

								if (progressDialog != null)
									if (progressDialog.isShowing())
										progressDialog.dismiss();
								// A driver with no current car must pick one in ChooseCab first;
								// otherwise the flow continues to GPSCheck.
								if (GlobalCache.getDriver().currentCar == null) {
									startActivity(new Intent(SignIn.this,
											ChooseCab.class));

									finish();
								} else {
									startActivity(new Intent(SignIn.this,GPSCheck.class));
									finish();

								}
							}
						});
	}

	/**
	 * deviceToken is whatever checkAndSetGCMRegistration left in GlobalCache, and deviceType is
	 * always ANDROID.
	 */
	private RequestParams getSignInParams() {
		return new ParamsBuilder()
				.add("emailAddress", Helper.getText(emailAddress))
				.add("password", Helper.getText(password))
				.add("deviceToken", GlobalCache.getRegistrationId())
				.add("deviceType", "ANDROID").getParams();
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	public void onPause() {
		// Any visible progress dialog is dismissed when the screen pauses, so it does not stay
		// attached to a screen that is no longer in front.
		if (progressDialog != null)
			if (progressDialog.isShowing())
				progressDialog.dismiss();
		unbindReciever();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		bindReciever();
	}
}
