/*
 * Takes the taxi meter fare the driver types in and checks that it lies between 3500 and 100000.
 * It then posts the fare, the pickup coordinates and an address to create a receipt. If that
 * succeeds, a second request marks the journey COMPLETED, each returned journey is stored in
 * GlobalCache, and the screen moves on to Receipt and finishes itself. The keyboard Done action
 * and the accept button both run the same makePayment path. The network-state receiver is
 * registered in onResume and unregistered in onPause.
 */
package com.dorrania.driver.activity;

import Abstractions.GlobalCache;
import Abstractions.NeutralMessageBox;
import Abstractions.RESTAsyncResponseHandler;

import Entity.Journey;
import Entity.PaymentError;

import Utils.EntityDeserializer;
import Utils.Helper;
import Utils.MapHelper;
import Utils.ParamsBuilder;
import Utils.RESTClient;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.dorrania.driver.R;
import com.dorrania.driver.impl.DriverAbstractActivity;
import com.loopj.android.http.RequestParams;

public class TaxiMeterFare extends DriverAbstractActivity {

    private SharedPreferences sharedPreferencesOrientation;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        sharedPreferencesOrientation = getSharedPreferences("MyPreferences", MODE_PRIVATE);

        // The saved orientation from "MyPreferences" is applied before the inherited onCreate
        // runs, and it defaults to landscape when none is stored.
        setRequestedOrientation(sharedPreferencesOrientation.getInt("Orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));

        // The inherited two-argument onCreate inflates taxi_meter_fare, so the findViewById calls
        // below only work after this line.
        onCreate(savedInstanceState, R.layout.taxi_meter_fare);
        Crittercism.leaveBreadcrumb("Taxi Meter Fare");
        final TextView tvTitle = (TextView) findViewById(R.id.tv_header_title);
        tvTitle.setText(getString(R.string.header_trip_information));
        saveReceipt();
    }

    private void saveReceipt() {

        EditText etFare = (EditText) findViewById(R.id.et_fare_amount);
        etFare.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    makePayment();
                }
                // Returning false leaves the Done action unconsumed, so the editor's default
                // handling still runs after makePayment.
                return false;
            }
        });

        View btnAccept = findViewById(R.id.btn_accept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makePayment();
            }
        });
    }

    private void makePayment() {
		String fare = Helper.getText((EditText) findViewById(R.id.et_fare_amount));
		// An empty field gets the same "below minimum" message as a fare that is too small.
		if (fare.isEmpty()) {
			new NeutralMessageBox().show(TaxiMeterFare.this, getString(R.string.error_title),
					getString(R.string.fare_less_than_min_value));
			return;
		}
		long fareValue = Long.parseLong(fare);
		// The bounds are inclusive: 100000 and 3500 are both accepted, while 100001 and 3499 are
		// rejected.
		if (fareValue > 100000) {
			new NeutralMessageBox().show(TaxiMeterFare.this, getString(R.string.error_title),
					getString(R.string.fare_exceeds_max_value));
			return;
		}
		if (fareValue < 3500) {
			new NeutralMessageBox().show(TaxiMeterFare.this, getString(R.string.error_title),
					getString(R.string.fare_less_than_min_value));
			return;
		} else {
			// The dialog cannot be dismissed by the user, so it stays up until one of the handlers
			// below cancels it.
			final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(
					R.string.generating_receipt), false, false);
			RESTClient restClient = new RESTClient();
			// The fare is sent as the raw text that was typed, not as the parsed number.
			restClient.forJourney().forYellowTaxiCreateReceipt().post(getParams(fare), new RESTAsyncResponseHandler(this) {
				@Override
				public void onSuccess(String content) {
					// The journey returned by the receipt call is cached before the status change,
					// and the status response then replaces it.
					GlobalCache.setJourney(EntityDeserializer.getObjectFor(content, Journey.class));
					RequestParams params = new ParamsBuilder().add("status", "COMPLETED").getParams();
					RESTClient restClient = new RESTClient();
					restClient.forJourney().forSetJourneyStatus()
							.post(params, new RESTAsyncResponseHandler(TaxiMeterFare.this, progressDialog) {
								@Override
								public void onSuccess(String content) {
									GlobalCache.setJourney(EntityDeserializer.getObjectFor(content, Journey.class));
									TaxiMeterFare.this.setStartNewActivityAsUserControlledFlow();
									TaxiMeterFare.this.startActivity(new Intent(TaxiMeterFare.this, Receipt.class));
									TaxiMeterFare.this.finish();
									progressDialog.cancel();
								}
							});
				}

				@Override
				public void onFailure(Throwable error, String content) {
					progressDialog.cancel();
					// If the error body parses as a PaymentError, its message is shown inside
					// payment_error_message. Otherwise the base handler's failure handling takes
					// over.
					PaymentError paymentError = EntityDeserializer.getObjectFor(content, PaymentError.class);
					if (paymentError != null) {
						String errorMessage = String.format(TaxiMeterFare.this.getString(
								R.string.payment_error_message), paymentError.message);
						new NeutralMessageBox().show(TaxiMeterFare.this,
								TaxiMeterFare.this.getString(R.string.payment_error_title), errorMessage);
					} else {
						super.onFailure(error, content);
					}
				}
			});
		}
	}

    /**
     * Reads latitude and longitude from the launching intent's extras. Bundle.getDouble yields 0.0
     * for a missing key. Both coordinates go out as strings, together with an address looked up
     * from them, and address_not_available is passed to that lookup.
     */
    private RequestParams getParams(String fare)
    {
        Bundle extras = getIntent().getExtras();
        double latitude = extras.getDouble("latitude");
        double longitude = extras.getDouble("longitude");
        return new ParamsBuilder().add("cost", fare)
                          .add("latitude", Double.toString(latitude))
                          .add("longitude", Double.toString(longitude))
                          .add("description", MapHelper.getAddressForLocation(latitude, longitude, getString(R.string.address_not_available), this))
                          .getParams();
    }

    // Back navigation is disabled on this screen.
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onPause() {
        // This unregisters the receiver that onResume registered, so each pause is matched by the
        // next resume.
        unbindReciever();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        bindReciever();
    }
}
