/*
 * Handles the second sign-up step, which collects a first and last name and a profile picture and
 * then creates the driver. It reads the email, phone number and password that CreateAccount put
 * into the launching Intent's extras. Those are posted with the names, the device registration id
 * and the device type. On success the returned Driver is cached in GlobalCache, the picture goes
 * to ProfileImage for upload, and DriverType opens. ProfileImage is set up in onCreate and also
 * receives every onActivityResult, so gallery picks and camera captures flow back through it.
 */
package com.dorrania.driver.activity;

import Abstractions.GlobalCache;
import Abstractions.RESTAsyncResponseHandler;

import Entity.Driver;

import Utils.EntityDeserializer;
import Utils.Helper;
import Utils.ParamsBuilder;
import Utils.ProfileImage;
import Utils.RESTClient;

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
import android.widget.ImageView;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.dorrania.driver.R;
import com.dorrania.driver.impl.AbstractActivity;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;

public class CreateProfile extends AbstractActivity {

	private EditText firstName;
	private EditText lastName;
	/**
	 * This preview view is handed to ProfileImage.
	 */
	private ImageView mImageView;

	private SharedPreferences sharedPreferencesOrientation;

	/**
	 * Owns the image dialog, the result handling and the upload; it must exist before
	 * onActivityResult or a successful create runs.
	 */
	private ProfileImage profileImageUtil;

	public void onCreate(Bundle savedInstanceState) {

		sharedPreferencesOrientation = getSharedPreferences("MyPreferences",
				MODE_PRIVATE);
		setRequestedOrientation(sharedPreferencesOrientation.getInt(
						"Orientation",
						ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
		onCreate(savedInstanceState, R.layout.create_profile);
		Crittercism.leaveBreadcrumb("Create Profile");
		mImageView = (ImageView) findViewById(R.id.iv_user_profile);
		setEditText();
		setupOnClickEvents();
		setHeaderText();
		// Created last, after mImageView is bound, because ProfileImage takes that view.
		setUpProfileImageUtil();

	}

	private void setHeaderText() {

		Drawable circle = getResources().getDrawable(R.drawable.circle);
		int blue = getResources().getColor(R.color.light_blue);
		// Highlights steps 1 and 2 of the header.
		this.findViewById(R.id.tv_step1).setBackgroundDrawable(circle);
		this.findViewById(R.id.tv_step2).setBackgroundDrawable(circle);

		((TextView) findViewById(R.id.tv_step1)).setTextColor(blue);
		((TextView) findViewById(R.id.tv_step2)).setTextColor(blue);
		((TextView) findViewById(R.id.tv_header))
				.setText(getText(R.string.CreateAProfile));

	}


	private void setEditText() {

		firstName = (EditText) findViewById(R.id.et_fname);
		lastName = (EditText) findViewById(R.id.et_lname);

	}

	private void setupOnClickEvents() {

		lastName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The Done key on the last-name field submits; returning false keeps the editor's
				// default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE)
					performCreateProfile();
				return false;
			}

		});

		findViewById(R.id.tv_next).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						performCreateProfile();
					}

				});

		findViewById(R.id.tv_left).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						onBackPressed();

					}

				});

	}

	private void performCreateProfile() {

		// Stops at the first invalid name, so only that field shows its error and no request is
		// sent.
		if (Helper.setErrorIfInvalid(firstName,
				getString(R.string.FirstNameErrorMessage),
				new PlainTextValidator())

				|| Helper.setErrorIfInvalid(lastName,
						getString(R.string.LastNameErrorMessage),
						new PlainTextValidator()))

			return;

		else {

			final ProgressDialog progressDialog = ProgressDialog.show(this,
					"", getString(R.string.loadingCreateProfile), false, false);

			new RESTClient().forDriver()
					.post(getRequestParams(),
							new RESTAsyncResponseHandler(this, progressDialog) {
								@Override
								public void onSuccess(String response) {

									// The response is parsed as the new Driver and cached before
									// the image helper is given it.
									Driver driver = EntityDeserializer
											.getObjectFor(response,
													Driver.class);
									GlobalCache.setDriver(driver);

									progressDialog.cancel();
									
									// setUser receives the driver that was just cached, before the
									// file copy and the upload.
									profileImageUtil.setUser(GlobalCache.getDriver());
									
									
									// Copies the captured image to the cache URI's path before
									// uploading; an IOException from the copy is caught and
									// ignored, and the upload still runs.
									File src = new File(profileImageUtil.mImageCaptureUri.getPath());
									File dest = new File(profileImageUtil.mImageCaptureUriCache.getPath());
									
									
									
									try {
										ProfileImage.copyFile(src, dest);
									} catch (IOException e) {
									}
									
									profileImageUtil.uploadImage();
									
									
									// DriverType opens right after uploadImage is called.
									Intent intent = new Intent(
											CreateProfile.this, DriverType.class);
									startActivity(intent);

								}
							});

		}

	}

	private RequestParams getRequestParams() {

		// The extras come from the Bundle that CreateAccount put on the Intent, so the keys must
		// match the ones it uses.
		Bundle bundle = getIntent().getExtras();

		// deviceType is always "ANDROID", and deviceToken is the registration id held in
		// GlobalCache.
		return new ParamsBuilder().add("firstName", Helper.getText(firstName))
				.add("lastName", Helper.getText(lastName))
				.add("phoneNumber", bundle.getString("phoneNumber"))				
				.add("emailAddress", bundle.getString("emailAddress"))
				.add("password", bundle.getString("password"))				
				.add("deviceToken", GlobalCache.getRegistrationId())
				.add("deviceType", "ANDROID").getParams();

	}

	
	
	private void setUpProfileImageUtil() {
		profileImageUtil = new ProfileImage(this, mImageView, false,
				getString(R.string.saved_failed),
				getString(R.string.saved_failed_message),
				getString(R.string.select_image),
				getString(R.string.select_from_gallery),
				getString(R.string.take_from_camera));
		profileImageUtil.setProfileImageDialog();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is forwarded, so ProfileImage decides by request code which results it
		// handles.
		profileImageUtil.onActivityResult(requestCode, resultCode, data);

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
