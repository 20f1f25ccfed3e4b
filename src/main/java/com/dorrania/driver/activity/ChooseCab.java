/*
 * Lists the cars linked to the cached driver and lets the driver pick one. loadCabs fetches the
 * cars by driver id, turns each into a three-line text row and binds the rows to a ListView while
 * a loading dialog is up. Tapping a row posts the chosen car id with the driver id, stores the
 * returned driver in GlobalCache and moves on to GPSCheck. Back is ignored, so choosing a car is
 * the only way forward.
 */
package com.dorrania.driver.activity;

import Abstractions.GlobalCache;
import Abstractions.NeutralMessageBox;
import Abstractions.RESTAsyncResponseHandler;

import Entity.CarDetail;
import Entity.Cars;
import Entity.Driver;
import Entity.ErrorResponse;

import Utils.EntityDeserializer;
import Utils.ParamsBuilder;
import Utils.RESTClient;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.dorrania.driver.R;
import com.dorrania.driver.impl.AbstractActivity;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

public class ChooseCab extends AbstractActivity {
	ProgressDialog dialog;
 	private SharedPreferences sharedPreferencesOrientation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sharedPreferencesOrientation = getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
		setRequestedOrientation(sharedPreferencesOrientation.getInt("Orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
		setContentView(R.layout.choose_cab);
		Crittercism.leaveBreadcrumb("Choose Cab");
		// Indeterminate dialog that stays up until loadCabs succeeds or fails; onPause also
		// dismisses it if it is still showing.
		dialog = ProgressDialog.show(this, "", getString(R.string.loading_please), true);

		// Update header
		updateHeader();
		loadCabs();
	}	

	public void updateHeader() {
		TextView tv_header = (TextView) findViewById(R.id.tv_header_title);
		tv_header.setText(getText(R.string.choose_cab));
	}

	public void loadCabs() {
		new RESTClient().forDriver().forCars().get(getDriverParams(), new RESTAsyncResponseHandler(ChooseCab.this) {
			@Override
			public void onSuccess(String content) {
				ArrayList<String> cdetail = new ArrayList<String>();
				// When the reply has no car list, cdetail stays empty and the list shows no rows.
				final List<CarDetail> cars = EntityDeserializer.getObjectFor(content, Cars.class).carsDetail;
				if(cars != null)
				for(CarDetail cd: cars) {
					// Each row has three "label : value" lines (type, number and model) joined by
					// line breaks.
					cdetail.add(getString(R.string.tv_s_car_type) + " : " + cd.carType + "\n"
							+ getString(R.string.tv_s_car_number) + " : " + cd.carNumber + "\n"
							+ getString(R.string.tv_s_car_model)  + " : " + cd.carModel);
				}

				ListView lv = (ListView) findViewById(R.id.listView);
				ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ChooseCab.this, R.layout.cardetail_item, cdetail);
				lv.setAdapter(arrayAdapter);

				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
							// Rows were added in the same order as cars, so the tapped position
							// indexes cars directly.
							linkDriverAndCab(cars.get(position).id);
						
					}
				});

				//All logic to set events and data is complete so turn off loading screen
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// This failure handler is overridden, so the dialog is cancelled here instead of
				// by the shared handler.
				dialog.cancel();
				// A body that parses as ErrorResponse shows the server's message; otherwise a
				// generic cab-list failure text is shown.
				ErrorResponse errorResponse = EntityDeserializer.getObjectFor(content, ErrorResponse.class);
				if(errorResponse != null) {
					new NeutralMessageBox().show(ChooseCab.this, "Error", errorResponse.message);
				}
				else
					new NeutralMessageBox().show(ChooseCab.this, getString(R.string.error_title), getString(R.string.cab_types_call_failed));
			}
		});
	}

	private RequestParams getDriverParams() {
		// Needs a cached driver; the driver id is sent as "id".
		return (new ParamsBuilder().add("id", Integer.toString(GlobalCache.getDriver().id)).getParams());
	}

	private void linkDriverAndCab(int cabId) {
		// The dialog cannot be cancelled by the driver and is passed to the shared handler for
		// failures.
		final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.loading_please), false, false);
		new RESTClient().forDriver().forLinkDriverAndCab(cabId).post(getParamsForLinking(cabId), new RESTAsyncResponseHandler(ChooseCab.this, progressDialog) {
			@Override
			public void onSuccess(String content) {
				progressDialog.cancel();
				// The server returns the updated driver, which replaces the cached one, presumably
				// now carrying the linked car.
				GlobalCache.setDriver(EntityDeserializer.getObjectFor(content, Driver.class));
				// Finishing before starting GPSCheck drops this screen, so back from GPSCheck does
				// not return here.
				finish();
				startActivity(new Intent(ChooseCab.this, GPSCheck.class));

			}
		});
	}

	private RequestParams getParamsForLinking(int cabId) {
		return (new ParamsBuilder().add("id", Integer.toString(GlobalCache.getDriver().id))
									.add("cabDetailId", Integer.toString(cabId)).getParams());
	}

	@Override 
	public void onBackPressed() { 
		// Back is swallowed so a car must be chosen.
		return;
	} 
	
	@Override
	public void onPause()
	{
		if(dialog != null && dialog.isShowing())
			dialog.dismiss();
		
		unbindReciever();
		
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		bindReciever();
	}
}
