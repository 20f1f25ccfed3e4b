/*
 * Shows the cached driver's profile as read-only fields, with an Edit action that makes them
 * editable and arms submit. Submit checks each field, sends a PUT to the driver's id, caches the
 * returned driver, refills the fields and returns to read-only mode. A ProfileImage helper shows,
 * picks and uploads the photo. Back always returns to Home. The field references are set by
 * setEditText and must be filled before submit or getRequestParams reads them.
 */
package com.dorrania.driver.activity;

import Abstractions.GlobalCache;
import Abstractions.RESTAsyncResponseHandler;

import Entity.Driver;

import Utils.EntityDeserializer;
import Utils.Helper;
import Utils.ISDCodesViewController;
import Utils.ParamsBuilder;
import Utils.ProfileImage;
import Utils.RESTClient;

import Validators.EmailValidator;
import Validators.MobileNumberValidator;
import Validators.PasswordValidator;
import Validators.PlainTextValidator;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.dorrania.driver.R;
import com.dorrania.driver.impl.AbstractActivity;
import com.loopj.android.http.RequestParams;

import java.io.File;

public class Profile extends AbstractActivity {

	private EditText firstName;
	private EditText lastName;
	private EditText email;
	private EditText mobile;
	private EditText password;
	private ImageView mImageView;
	private TextView internationalCode;
	private ProfileImage profileImageUtil;
	private Driver driver;
	/**
	 * A placeholder is shown instead of the real password; getRequestParams resends the stored
	 * password when the field still equals it.
	 */
	private String showPassword = "******";

	private SharedPreferences sharedPreferencesOrientation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		sharedPreferencesOrientation = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		setRequestedOrientation(sharedPreferencesOrientation.getInt("Orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
		onCreate(savedInstanceState, R.layout.profile);
		Crittercism.leaveBreadcrumb("Profile");
		// Local copy of the cached driver, replaced after each successful update.
		driver = GlobalCache.getDriver();
		((TextView) findViewById(R.id.tv_header)).setText(getString(R.string.profile));
		((TextView) findViewById(R.id.tv_next)).setText(getString(R.string.edit));
		mImageView = (ImageView) findViewById(R.id.iv_user_profile);
		setEventHandlers();
		// Runs setEditText, so the field references are filled before any handler uses them.
		setTextNotEditable();
		populateEditableFieldsWithLatestValues();
		setUpProfileImageUtil();
		populateAndHideISDCodes();
	}

	private void populateAndHideISDCodes() {
		new ISDCodesViewController(this).setISDListView((TextView) findViewById(R.id.tv_international_code),
				(ListView) findViewById(R.id.listView), R.layout.simple_row);
	}

	/**
	 * Also removes the international-code listener, so the code list cannot open in read-only
	 * mode.
	 */
	private void setTextNotEditable() {
		setEditText();
		firstName.setEnabled(false);
		lastName.setEnabled(false);
		email.setEnabled(false);
		mobile.setEnabled(false);
		password.setEnabled(false);
		mImageView.setEnabled(false);
		findViewById(R.id.tv_international_code).setOnClickListener(null);
	}

	/**
	 * Edit refills every field from driver, dropping unsaved text, and enables email, mobile,
	 * password and the image; first and last name are refilled but stay disabled.
	 */
	private void setEventHandlers() {
		findViewById(R.id.tv_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setEditText();
				firstName.setText(driver.firstName);
				lastName.setText(driver.lastName);
				email.setEnabled(true);
				email.setText(driver.emailAddress);
				mobile.setEnabled(true);
				// mobileNumber is stored as code-number: for example "+52-5550100" gives "5550100"
				// here and "+52" as the code.
				mobile.setText(driver.mobileNumber.split("-")[1]);
				password.setEnabled(true);
				password.setText(showPassword);
				mImageView.setEnabled(true);
				findViewById(R.id.tv_next).setVisibility(View.GONE);
				findViewById(R.id.tv_right).setVisibility(View.VISIBLE);
				findViewById(R.id.tv_international_code).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						findViewById(R.id.listView).setVisibility(View.VISIBLE);
					}
				});
				// Submit handlers are attached only after Edit, when tv_right becomes visible.
				setupOnClickEventOnSubmit();
			}
		});
		findViewById(R.id.tv_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	private void populateEditableFieldsWithLatestValues() {
		((EditText) findViewById(R.id.et_fname)).setText(driver.firstName);
		((EditText) findViewById(R.id.et_lname)).setText(driver.lastName);
		((EditText) findViewById(R.id.et_email)).setText(driver.emailAddress);
		((EditText) findViewById(R.id.et_mobile)).setText(driver.mobileNumber.split("-")[1]);
		((TextView) findViewById(R.id.tv_international_code)).setText(driver.mobileNumber.split("-")[0]);
		((EditText) findViewById(R.id.et_password)).setText(showPassword);
	}

	private void setEditText() {
		firstName = (EditText) findViewById(R.id.et_fname);
		lastName = (EditText) findViewById(R.id.et_lname);
		email = (EditText) findViewById(R.id.et_email);
		mobile = (EditText) findViewById(R.id.et_mobile);
		password = (EditText) findViewById(R.id.et_password);
		internationalCode = (TextView) findViewById(R.id.tv_international_code);
	}

	private void setupOnClickEventOnSubmit() {
		password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's done action on the password field also submits; returning false
				// leaves the event to the system's default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					updateProfile();
				}
				return false;
			}
		});
		findViewById(R.id.tv_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				updateProfile();
			}
		});
	}

	private void updateProfile() {
		// The checks short-circuit in field order: the first invalid field gets its error message,
		// and later fields are not checked.
		if (!Helper.setErrorIfInvalid(firstName, getString(R.string.FirstNameErrorMessage), new PlainTextValidator()) &&
				!Helper.setErrorIfInvalid(lastName, getString(R.string.LastNameErrorMessage), new PlainTextValidator()) &&
				!Helper.setErrorIfInvalid(email, getString(R.string.EmailErrorMessage), new EmailValidator()) &&
				!Helper.setErrorIfInvalid(mobile, getString(R.string.MobileErrorMessage), new MobileNumberValidator()) &&
				!Helper.setErrorIfInvalid(password, getString(R.string.PasswordErrorMessage), new PasswordValidator())) {
			final ProgressDialog progressDialog = ProgressDialog.show(Profile.this, "", getString(R.string.loadingProfile), false, false);
			new RESTClient().forDriver().forId(GlobalCache.getDriver().id).put(getRequestParams(), new RESTAsyncResponseHandler(this, progressDialog) {
				@Override
				public void onSuccess(String response) {
					// Updates the field and the cache in one step, so later edits and Home start
					// from the server's copy.
					GlobalCache.setDriver(driver = EntityDeserializer.getObjectFor(response, Driver.class));
					progressDialog.cancel();
					populateEditableFieldsWithLatestValues();
					setTextNotEditable();
					findViewById(R.id.tv_next).setVisibility(View.VISIBLE);
					findViewById(R.id.tv_right).setVisibility(View.GONE);
				}
			});
		}
	}

	private RequestParams getRequestParams() {
		// An unchanged placeholder sends driver.password; any other text is sent as the new
		// password. The phone number is rebuilt as code-number, the same format that
		// populateEditableFieldsWithLatestValues splits.
		String passwordToSend = showPassword.equals(Helper.getText(password)) ? driver.password : Helper.getText(password);
		String phoneNumber = internationalCode.getText().toString() + "-" + Helper.getText(mobile);
		return new ParamsBuilder()
				.add("firstName", Helper.getText(firstName))
				.add("lastName", Helper.getText(lastName))
				.add("phoneNumber", phoneNumber)
				.add("emailAddress", Helper.getText(email))
				.add("password", passwordToSend)
				.getParams();
	}

	private void setUpProfileImageUtil() {
		profileImageUtil = new ProfileImage(this, mImageView, false, getString(R.string.saved_failed), getString(R.string.saved_failed_message),
				getString(R.string.select_image), getString(R.string.select_from_gallery), getString(R.string.take_from_camera));
		profileImageUtil.setUser(driver);
		profileImageUtil.setImage();
		profileImageUtil.setProfileImageDialog();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper handles the result before the check below reads its mImageCaptureUri.
		profileImageUtil.onActivityResult(requestCode, resultCode, data);
		// Only a pick that left a photo in the temp file is uploaded.
		if (resultCode == RESULT_OK && new File(profileImageUtil.mImageCaptureUri.getPath()).exists()) {
			profileImageUtil.uploadImage();
		}
	}

	@Override
	public void onBackPressed() {
		// Back always starts Home and finishes this screen, whatever opened Profile.
		startActivity(new Intent(this, Home.class));
		finish();
	}

	@Override
	public void onPause() {
		// The network receiver is unbound on pause and bound again on resume, the same pairing
		// Home uses.
		unbindReciever();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		bindReciever();
	}
}
