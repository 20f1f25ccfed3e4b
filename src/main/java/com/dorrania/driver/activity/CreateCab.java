/*
 * Handles the last sign-up step for a standalone driver, who picks a car type from a fixed list
 * and enters a model and number. Submitting validates the model and number, then posts them with
 * the cached driver's id and the chosen type. The returned Driver is stored in GlobalCache and
 * RegSuccess opens. The spinner and the cabs list work as one: the adapter is built from cabs, and
 * the selection listener reads cabs at the chosen position into selectedVal, which
 * getRequestParams sends. The request needs GlobalCache to already hold a driver, such as the one
 * CreateProfile stores.
 */
package com.dorrania.driver.activity;

import Abstractions.GlobalCache;
import Abstractions.RESTAsyncResponseHandler;

import Entity.Driver;

import Utils.EntityDeserializer;
import Utils.Helper;
import Utils.ParamsBuilder;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.dorrania.driver.R;
import com.dorrania.driver.impl.AbstractActivity;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

public class CreateCab extends AbstractActivity {

	private Spinner spCarType;
	/**
	 * Backs the spinner adapter, so spinner positions index this list directly.
	 */
	private ArrayList<String> cabs;

	private EditText etCarModel;

	private EditText etCarNumber;
	private SharedPreferences sharedPreferencesOrientation;
	/**
	 * Holds the car-type text sent as carType; only the spinner's selection listener writes it.
	 */
	private String selectedVal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		sharedPreferencesOrientation = getSharedPreferences("MyPreferences",
				MODE_PRIVATE);
		setRequestedOrientation(sharedPreferencesOrientation.getInt(
						"Orientation",
						ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
		onCreate(savedInstanceState, R.layout.create_cab);
		Crittercism.leaveBreadcrumb("Create Cab");
		// The spinner must be bound before getCabType, which sets its adapter.
		spCarType = (Spinner) findViewById(R.id.sp_cab_type);
		
		setEditText();

		setupOnClickEventOnSubmit();
		
		setHeaderText();
		// Runs last because setCarTypeListener dereferences spCarType, which is assigned above.
		getCabType();

	}

	private void setCarTypeListener(ArrayAdapter<CharSequence> adapter)
	{
		
		spCarType.setAdapter(adapter);
		spCarType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, int pos,
		            long id) {
		       // The adapter wraps this same cabs list, so pos maps one to one; for example, pos 1
		       // gives "Sedan".
		       selectedVal = cabs.get(pos);
		    }

			// Clearing the selection leaves selectedVal at its last value.
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}

			
		});
		
	}
	
	private void getCabType() {

		// These are the fixed car-type choices, and their order in the list is their order in the
		// spinner.
		cabs = new ArrayList<String>();
		cabs.add("Taxi amarillo");
		cabs.add("Sedan");
		cabs.add("Camioneta");
		cabs.add("Van");
		
		ArrayAdapter adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, cabs);
		// The closed spinner shows simple_spinner_item rows, and the open list uses the dropdown
		// layout.
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		setCarTypeListener(adapter);

	}

	private void setHeaderText() {

		Drawable circle = getResources().getDrawable(R.drawable.circle);
		int blue = getResources().getColor(R.color.light_blue);
		// Highlights all three header steps; the Next view is relabelled "done" further down.
		this.findViewById(R.id.tv_step1).setBackgroundDrawable(circle);
		this.findViewById(R.id.tv_step2).setBackgroundDrawable(circle);
		this.findViewById(R.id.tv_step3).setBackgroundDrawable(circle);

		((TextView) findViewById(R.id.tv_step1)).setTextColor(blue);
		((TextView) findViewById(R.id.tv_step2)).setTextColor(blue);
		((TextView) findViewById(R.id.tv_step3)).setTextColor(blue);

		((TextView) findViewById(R.id.tv_next)).setText(getString(R.string.done));
		((TextView) findViewById(R.id.tv_header))
				.setText(getText(R.string.create_cab));

	}

	private void setEditText() {

		etCarModel = (EditText) findViewById(R.id.et_cab_model);

		etCarNumber = (EditText) findViewById(R.id.et_cab_number);
		

	}

	private void setupOnClickEventOnSubmit() {

		etCarModel.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The Done action on the model field submits the form; returning false keeps the
				// editor's default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE)
					performCreateCab();
				return false;
			}

		});

		findViewById(R.id.tv_next).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						performCreateCab();
					}

				});

		findViewById(R.id.tv_left).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						onBackPressed();

					}

				});

	}

	private void performCreateCab() {

		// The short-circuit OR stops at the first invalid field, so only that field shows its
		// error and no request is sent.
		if (Helper.setErrorIfInvalid(etCarModel,
				getString(R.string.CarModelErrorMessage),
				new PlainTextValidator())

				|| Helper.setErrorIfInvalid(etCarNumber,
						getString(R.string.CarNumberErrorMessage),
						new PlainTextValidator()))

			return;

		else {

			final ProgressDialog progressDialog = ProgressDialog.show(this,
					"", getString(R.string.loadingCreateCab), false, false);

			// Posts the car details to the standalone-driver path that RESTClient builds under the
			// driver resource.
			new RESTClient().forDriver().forStandaloneDriver()
					.post(getRequestParams(),
							new RESTAsyncResponseHandler(this, progressDialog) {
								@Override
								public void onSuccess(String response) {

									// The response is parsed as a Driver and replaces the driver
									// held in GlobalCache.
									Driver driver = EntityDeserializer.getObjectFor(response, Driver.class);
									GlobalCache.setDriver(driver);

									progressDialog.cancel();

									Intent intent = new Intent(CreateCab.this,
											RegSuccess.class);
									startActivity(intent);

								}
							});

		}

	}

	private RequestParams getRequestParams() {

		// Requires GlobalCache to hold a driver; its id is sent as decimal text, for example 42
		// becomes "42".
		return new ParamsBuilder()
				
				.add("id", Integer.toString(GlobalCache.getDriver().id)) 
				.add("carType", selectedVal)
				.add("carModel", Helper.getText(etCarModel))
				.add("carNumber", Helper.getText(etCarNumber))
				.getParams();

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
