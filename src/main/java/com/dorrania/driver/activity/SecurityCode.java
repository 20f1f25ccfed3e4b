/*
 * Security-code entry screen for a journey in progress. onCreate chains three code fields through
 * SecurityCodeTextWatcher, wires the cancel button and immediately sends an off-duty request whose
 * response is ignored. Cancelling asks for confirmation and then posts a no-charge cancellation
 * for the cached driver. Only a successful response moves the driver to Home, clearing the
 * journey-in-progress marker on the way. Back is disabled.
 */
package com.dorrania.driver.activity;

import Abstractions.DecisionMessageBox;
import Abstractions.GlobalCache;
import Abstractions.RESTAsyncResponseHandler;

import State.CancelledJourneyReason;

import Utils.ParamsBuilder;
import Utils.RESTClient;
import Utils.SecureVault;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.dorrania.driver.R;
import com.dorrania.driver.abstractions.SecurityCodeTextWatcher;
import com.dorrania.driver.impl.DriverAbstractActivity;
import com.loopj.android.http.RequestParams;

public class SecurityCode extends DriverAbstractActivity {
	private SharedPreferences sharedPreferencesOrientation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		sharedPreferencesOrientation = getSharedPreferences("MyPreferences",
				Context.MODE_PRIVATE);
		setRequestedOrientation(sharedPreferencesOrientation.getInt(
				"Orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
		super.onCreate(savedInstanceState, R.layout.security_code);

		Crittercism.leaveBreadcrumb("Security Code");

		((TextView) findViewById(R.id.tv_header_title))
				.setText(getText(R.string.tv_s_enter_security_code));

		setTextChangedListeners();
		cancelService();
		callOffDuty();

	}

	private void cancelService() {
		findViewById(R.id.btn_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DecisionMessageBox messageBox = new DecisionMessageBox(
								SecurityCode.this);
						messageBox
								.show(SecurityCode.this
										.getText(R.string.confirm),
										SecurityCode.this
												.getText(R.string.customer_can_rate_driver_message),
										SecurityCode.this
												.getText(R.string.yes),
										SecurityCode.this.getText(R.string.no),
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

												// The reason sent is always
												// DRIVER_CANCELLED_AFTER_TWO_MINUTES, whatever time
												// has passed.
												RequestParams params = new ParamsBuilder()
														.add("cancellationReason",
																CancelledJourneyReason.DRIVER_CANCELLED_AFTER_TWO_MINUTES)
														.getParams();
												// The cancel URL is built from GlobalCache's driver
												// id, so a driver must already be cached (SignIn
												// stores one on successful login).
												new RESTClient()
														.forDriver()
														.forCancelJourneyWithoutCharge(GlobalCache
																.getDriver().id)
														.post(
														params,
														new RESTAsyncResponseHandler(
																SecurityCode.this) {
															// This handler defines only a success path, so a
															// failed cancellation leaves the driver on this
															// screen.
															@Override
															public void onSuccess(
																	String response) {
																// Marks the coming navigation as user-controlled
																// before Home is started.
																setStartNewActivityAsUserControlledFlow();
																startActivity(new Intent(
																		SecurityCode.this,
																		Home.class));
																// The journey marker is removed only after the
																// server accepted the cancellation.
																new SecureVault(
																		SecurityCode.this)
																		.getDriverPreference()
																		.removeJourneyInProgressKey();
																finish();
															}
														});
											}
										},
										new DialogInterface.OnClickListener() {

											// Choosing No just closes the dialog.
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

											}
										});
					}
				});
	}

	/**
	 * Each watcher receives the next field; the third points back to the first, forming a loop of
	 * three.
	 */
	private void setTextChangedListeners() {
		EditText code_1 = (EditText) findViewById(R.id.et_code_1);
		EditText code_2 = (EditText) findViewById(R.id.et_code_2);
		EditText code_3 = (EditText) findViewById(R.id.et_code_3);
		code_1.addTextChangedListener(new SecurityCodeTextWatcher(this, code_2));
		code_2.addTextChangedListener(new SecurityCodeTextWatcher(this, code_3));
		code_3.addTextChangedListener(new SecurityCodeTextWatcher(this, code_1));
	}

	/**
	 * Back does nothing, so the cancel flow is the only way out of this screen.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Sends a GET with no parameters. The empty onSuccess means the response is ignored, and this
	 * is called on every creation of the screen.
	 */
	public void callOffDuty() {
		new RESTClient().forDriver().forOffDuty()
				.get(new RequestParams(), new RESTAsyncResponseHandler(this) {
			@Override
			public void onSuccess(String response) {
			}
		});
	}

	/**
	 * The receiver is unbound before pausing and rebound after resuming, so it is only active
	 * while the screen is visible.
	 */
	@Override
	public void onPause() {
		unbindReciever();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		bindReciever();
	}

}
