/*
 * Handles the first sign-up step, which collects an email, a mobile number with a dialling code,
 * and a password typed twice. Either the Next view or the Done key on the confirm field runs
 * performCreateAccount. That method validates the fields in order, then sends a GET keyed by the
 * email through RESTClient. On success it passes the email, the combined phone number and the
 * password in a Bundle to CreateProfile. The orientation is read from shared preferences before
 * the layout is set, and onCreate binds the edit fields before it wires the listeners and hints
 * that use them.
 */
package com.dorrania.driver.activity;

import Abstractions.RESTAsyncResponseHandler;

import Utils.Helper;
import Utils.ISDCodesViewController;
import Utils.RESTClient;

import Validators.EmailValidator;
import Validators.MobileNumberValidator;
import Validators.PasswordValidator;
import Validators.PlainTextValidator;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.dorrania.driver.R;
import com.dorrania.driver.impl.AbstractActivity;
import com.loopj.android.http.RequestParams;

public class CreateAccount extends AbstractActivity {

	private EditText email;
	private EditText mobile;
	private EditText password;
	private EditText confirmPassword;
	private TextView internationalCode;

	private SharedPreferences sharedPreferencesOrientation;

	public void onCreate(Bundle savedInstanceState) {

		sharedPreferencesOrientation = getSharedPreferences("MyPreferences",
				MODE_PRIVATE);
		// When no "Orientation" key has been saved yet, the requested orientation falls back to
		// landscape.
		setRequestedOrientation(sharedPreferencesOrientation.getInt(
						"Orientation",
						ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
		// Passes the layout resource id to the base class's onCreate overload, so the views below
		// exist before findViewById runs.
		onCreate(savedInstanceState, R.layout.create_account);

		Crittercism.leaveBreadcrumb("Create account");
		// setEditText must run first, because setupOnClickEvents and setHint dereference the
		// fields it assigns and would throw a NullPointerException otherwise.
		setEditText();
		setupOnClickEvents();
		setHint();
		populateAndHideISDCodes();

	}

	private void populateAndHideISDCodes() {

		// The controller is given the dialling-code TextView, the list and the row layout; the
		// click listener on the code view is what makes the list visible.
		new ISDCodesViewController(this)
				.setISDListView((TextView) findViewById(R.id.tv_international_code), (ListView) findViewById(R.id.listView),
						R.layout.simple_row);
	}

	private void setHint() {
		Helper.setHintText(password,
				getString(R.string.minPasswordMessage));

		Helper.setHintText(confirmPassword,
				getString(R.string.minPasswordMessage));
	}

	private void setEditText() {
		Drawable circle = getResources().getDrawable(R.drawable.circle);
		// Highlights step 1 of the progress header with the circle background and light blue text.
		this.findViewById(R.id.tv_step1).setBackgroundDrawable(circle);

		((TextView) findViewById(R.id.tv_step1))
				.setTextColor(getResources().getColor(R.color.light_blue));

		email = (EditText) findViewById(R.id.et_email);
		mobile = (EditText) findViewById(R.id.et_mobile);
		password = (EditText) findViewById(R.id.et_password);
		confirmPassword = (EditText) findViewById(R.id.et_retype_password);

		internationalCode = (TextView) findViewById(R.id.tv_international_code);

	}

	private void setupOnClickEvents() {

		confirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the Done action submits; returning false lets the editor also apply its
				// default handling for the action.
				if (actionId == EditorInfo.IME_ACTION_DONE)
					performCreateAccount();
				return false;
			}

		});

		findViewById(R.id.tv_next).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						performCreateAccount();
					}

				});

		findViewById(R.id.tv_left).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						onBackPressed();
						
					}

				});

		
		findViewById(R.id.tv_international_code).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Tapping the dialling-code view reveals the list of codes.
						findViewById(R.id.listView).setVisibility(View.VISIBLE);
						
					}
				});

	}

	private void performCreateAccount() {

		// The checks are joined by a short-circuit OR, so they run top to bottom and stop at the
		// first one that returns true. Only that field gets its error text, and any true result
		// returns before a request is sent.
		if (Helper.setErrorIfInvalid(email,
				getString(R.string.EmailErrorMessage), new EmailValidator())

				|| Helper.setErrorIfInvalid(
						mobile,
						getString(R.string.MobileErrorMessage),
						new MobileNumberValidator())
				|| Helper.setErrorIfInvalid(
						password,
						getString(R.string.PasswordErrorMessage),
						new PlainTextValidator())

				|| Helper.setErrorIfInvalid(
						password,
						getString(R.string.PasswordShortErrorMessage),
						new PasswordValidator())

				|| Helper.setErrorIfInvalid(confirmPassword,
						getString(R.string.PasswordErrorMessage),
						new PlainTextValidator()) ||

				Helper.setErrorIfInvalid(
						password,
						getString(R.string.PasswordShortErrorMessage),
						new PasswordValidator()))

			return;

		else if (!Helper.getText(password).equals(
				Helper.getText(confirmPassword))) {
			// This branch runs only when every check passed but the two password texts differ, for
			// example "secret12" against "secret13"; the error is shown on the confirm field.
			confirmPassword
					.setError(getString(R.string.ConfirmPasswordErrorMessage));
			return;
		}

		else {

			// The dialog is not cancelable and is handed to the response handler; onSuccess
			// cancels it.
			final ProgressDialog progressDialog = ProgressDialog.show(this,
					"", getString(R.string.loadingCreateProfile), false, false);

			// Sends a GET with empty params for the raw email text; only onSuccess moves on to the
			// profile step, and any other outcome is left to RESTAsyncResponseHandler.
			new RESTClient().forCustomer().forEmail(email.getText().toString())
					.get(new RequestParams(),
							new RESTAsyncResponseHandler(this, progressDialog) {
								@Override
								public void onSuccess(String response) {

									progressDialog.cancel();

									{

										// The phone number is stored as code, hyphen, number; for
										// example, a code text of 52 and a mobile of 5512345678
										// give "52-5512345678".
										String phoneNumber = internationalCode.getText().toString()+ 
																"-" +
																Helper.getText(mobile);

										// CreateProfile.getRequestParams reads these same keys
										// back, so a key renamed on one side breaks the other.
										Bundle bundle = new Bundle();

										bundle.putString("emailAddress",Helper.getText(email));
										bundle.putString("phoneNumber",phoneNumber);
										bundle.putString("password",Helper.getText(password));
										
										  

										Intent intent = new Intent(
												CreateAccount.this,
												CreateProfile.class);
										intent.putExtras(bundle);
										startActivity(intent);

									}

								}
							});

		}

	}

	@Override
	public void onPause() {
		// The receiver is unbound while the activity is paused and bound again in onResume, which
		// keeps the two calls paired.
		unbindReciever();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		bindReciever();
	}

}
