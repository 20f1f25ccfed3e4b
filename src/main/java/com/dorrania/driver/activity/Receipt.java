/*
 * Shows the end-of-trip receipt for the journey held in GlobalCache and lets the driver rate the
 * customer before returning to Home. onCreate applies the stored orientation and inflates the
 * layout through the parent's two-argument onCreate. setReceiptScreen then fills in the date and
 * cost, and hides the rating controls for a charged customer cancellation. setUpRatingBar wires
 * the done button, which clears the journey-in-progress marker. With a zero rating it goes
 * straight Home; otherwise it posts the rating built by getRatingParams. Every exit clears
 * GlobalCache's driver data, so journey fields must be read before that happens.
 */
package com.dorrania.driver.activity;

import Abstractions.GlobalCache;
import Abstractions.RESTAsyncResponseHandler;

import State.CancelledJourneyReason;

import Utils.ParamsBuilder;
import Utils.RESTClient;
import Utils.SecureVault;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.dorrania.driver.R;
import com.dorrania.driver.impl.DriverAbstractActivity;
import com.loopj.android.http.RequestParams;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;

public class Receipt extends DriverAbstractActivity {
	private SharedPreferences sharedPreferencesOrientation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The orientation is read and requested before the layout is set up; with no stored
		// "Orientation" value the screen defaults to landscape.
		sharedPreferencesOrientation = getSharedPreferences("MyPreferences",
				Context.MODE_PRIVATE);
		setRequestedOrientation(sharedPreferencesOrientation.getInt(
				"Orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
		super.onCreate(savedInstanceState, R.layout.receipt);

		Crittercism.leaveBreadcrumb("Receipt");

		((TextView) findViewById(R.id.tv_header_title))
				.setText(R.string.trip_information);
		setReceiptScreen();
		setUpRatingBar();
	}

	/**
	 * Back is ignored, so the done button is the only way off this screen.
	 */
	@Override
	public void onBackPressed() {
	}

	private void setReceiptScreen() {

		// Any exception here is caught and dropped, for example when the journey has no
		// cancellation information, and the rating controls then stay visible.
		try {
			if (GlobalCache.getJourney().cancellationInformation.reason
					.equals(CancelledJourneyReason.CUSTOMER_CANCELLATION_WITH_CHARGE)) {

				// With the bar hidden the driver cannot change its rating.
				findViewById(R.id.ratingBar).setVisibility(View.GONE);
				findViewById(R.id.View3).setVisibility(View.GONE);
				findViewById(R.id.View4).setVisibility(View.GONE);
				findViewById(R.id.tv_rate_your_ride).setVisibility(View.GONE);
			}

		} catch (Exception nullpointer) {

		}

		((TextView) findViewById(R.id.tv_header_title))
				.setText(getText(R.string.tv_s_receipt));
		((TextView) findViewById(R.id.tv_date)).setText(DateFormat
				.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT)
				.format(new Date()));

		// The number pattern comes from resources; with a pattern such as 0.00, a cost of 12.5
		// shows as 12.50 after the dollar prefix.
		DecimalFormat decimalFormat = new DecimalFormat(
				this.getString(R.string.cost_format));

		((TextView) findViewById(R.id.tv_total_price)).setText(this
				.getResources().getString(R.string.dollar)
				+ decimalFormat.format(GlobalCache.getJourney().receipt.cost));
	}

	private void setUpRatingBar() {
		findViewById(R.id.btn_done).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The journey-in-progress key is removed before either branch runs, even
						// if the rating post later fails.
						new SecureVault(Receipt.this).getDriverPreference()
								.removeJourneyInProgressKey();
						// A rating of 0 is treated as no rating given, so nothing is sent to the
						// server.
						if (((RatingBar) findViewById(R.id.ratingBar))
								.getRating() == 0) {
							GlobalCache.cleanDriverCache();
							setStartNewActivityAsUserControlledFlow();
							startActivity(new Intent(Receipt.this, Home.class));
							finish();
						} else {
							// Both callbacks do the same cleanup and navigation, so a failed
							// rating post is not retried and the driver still lands on Home.
							new RESTClient().forRating().post(
									getRatingParams(),
									new RESTAsyncResponseHandler(Receipt.this) {
										@Override
										public void onSuccess(String response) {
											GlobalCache.cleanDriverCache();

											startActivity(new Intent(
													Receipt.this, Home.class));

											finish();
										}

										@Override
										public void onFailure(
												Throwable throwable,
												String error) {
											GlobalCache.cleanDriverCache();

											startActivity(new Intent(
													Receipt.this, Home.class));

											finish();
										}
									});
						}
					}
				});
	}

	/**
	 * Reads GlobalCache's journey, so it must run before cleanDriverCache; here it is evaluated as
	 * the post argument, before any callback. userId is the customer and raterId the driver. The
	 * float rating is widened to double, so 3.5 stars sends "3.5" and 4 stars sends "4.0".
	 */
	private RequestParams getRatingParams() {
		return new ParamsBuilder()
				.add("userId",
						Integer.toString(GlobalCache.getJourney().customerId))
				.add("raterId",
						Integer.toString(GlobalCache.getJourney().driverId))
				.add("rating",
						Double.toString(((RatingBar) findViewById(R.id.ratingBar))
								.getRating()))
				.getParams();
	}
}
