/*
 * Lets the cached driver pick a company from a spinner and register with it. getCompanies fills
 * company_names from the server reply in the same order as companies, so the spinner position
 * indexes both lists. The next view, relabelled "done", stores the chosen company in GlobalCache,
 * records its id, posts it with the driver id and opens RegSuccess. setHeaders marks all three
 * step indicators with the circle drawable and light blue text.
 */
package com.dorrania.driver.activity;

import Abstractions.GlobalCache;
import Abstractions.RESTAsyncResponseHandler;

import Entity.Companies;
import Entity.Company;

import Utils.EntityDeserializer;
import Utils.ParamsBuilder;
import Utils.RESTClient;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.dorrania.driver.R;
import com.dorrania.driver.impl.AbstractActivity;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

public class CompanyCabList extends AbstractActivity {
	Spinner spinner;
	private List<String> company_names;
	private List<Company> companies;
	/**
	 * Set on each tap just before getCompanyParams reads it, so the request carries the current
	 * pick.
	 */
	private int selected_company_id;
	ProgressDialog dialog;
	private SharedPreferences sharedPreferencesOrientation;

	public void onCreate(Bundle savedInstanceState) {
		sharedPreferencesOrientation = getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
		setRequestedOrientation(sharedPreferencesOrientation.getInt("Orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
		// Orientation is requested first; the layout is then set through the two-argument
		// onCreate.
		onCreate(savedInstanceState, R.layout.company_cab_list);
		Crittercism.leaveBreadcrumb("Company Cab List");
		// Indeterminate loading dialog; the companies request dismisses it on success.
		dialog = ProgressDialog.show(this, "", getString(R.string.loading_please), true);
		spinner = (Spinner) findViewById(R.id.spinner_company_cab_list);
		setHeaders();
		getCompanies();
		setOnClickListners();
	}

	private void setHeaders() {
		Drawable circle = getResources().getDrawable(R.drawable.circle);
		int lightBlue = getResources().getColor(R.color.light_blue);
		// All three steps share one drawable instance, shown as complete.
		findViewById(R.id.tv_step1).setBackgroundDrawable(circle);
		findViewById(R.id.tv_step2).setBackgroundDrawable(circle);
		findViewById(R.id.tv_step3).setBackgroundDrawable(circle);
		((TextView) findViewById(R.id.tv_step1)).setTextColor(lightBlue);
		((TextView) findViewById(R.id.tv_step2)).setTextColor(lightBlue);
		((TextView) findViewById(R.id.tv_step3)).setTextColor(lightBlue);
		((TextView) findViewById(R.id.tv_header)).setText(getString(R.string.choose_company));
		((TextView) findViewById(R.id.tv_next)).setText(getString(R.string.done));
	}

	private void getCompanies() {
		// Recreated on each call so a repeated load does not append duplicate names.
		company_names = new ArrayList<String>();
		// A failure goes to the shared handler, which is given the loading dialog to cancel.
		new RESTClient().forCompanies().get(new RESTAsyncResponseHandler(CompanyCabList.this, dialog) {
			@Override
			public void onSuccess(String content) {
				companies = EntityDeserializer.getObjectFor(content, Companies.class).companies;
				// With no companies the list is left null, and the spinner stays empty.
				if (companies != null) for (Company company : companies) {
					company_names.add(company.name);
				}
				// Built from company_names, which holds exactly one name per company in server
				// order.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(CompanyCabList.this, android.R.layout.simple_spinner_item, company_names);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
				dialog.dismiss();
			}
		});
	}

	private void setOnClickListners() {
		findViewById(R.id.tv_next).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Spinner spinner = (Spinner) findViewById(R.id.spinner_company_cab_list);
				// Nothing is picked while the spinner is empty.
				if (spinner.getSelectedItemPosition() == Spinner.INVALID_POSITION) return;
				// companies must already be loaded. The spinner position indexes it directly
				// because company_names was filled in the same order.
				selected_company_id = companies.get(spinner.getSelectedItemPosition()).id; 
				// The same position lookup gives the company object that is cached for later
				// screens.
				GlobalCache.setCompany(companies.get(spinner.getSelectedItemPosition()));
				// The dialog cannot be cancelled by the driver and is passed to the shared handler
				// for failures.
				final ProgressDialog progressDialog = ProgressDialog.show(CompanyCabList.this, "", getString(R.string.loading_please), false, false);
		 		new RESTClient().forDriver().forCompanyDriver().post(getCompanyParams(), new RESTAsyncResponseHandler(CompanyCabList.this, progressDialog) {

					@Override
					public void onSuccess(String content) {
						progressDialog.cancel();
						// Prints the raw reply to standard output before moving on.
						System.out.println(content);
						// This screen is not finished, so back from RegSuccess returns to the
						// company choice.
						startActivity(new Intent(CompanyCabList.this, RegSuccess.class));
					}
				});
			}
		});
	}

	private RequestParams getCompanyParams()
	{
		// Needs a cached driver, and selected_company_id must already hold the pick made in the
		// click handler.
		return (new ParamsBuilder().add("id", Integer.toString(GlobalCache.getDriver().id))
                                   .add("companyId", Integer.toString(selected_company_id))
                                   .getParams());
	}

	@Override
	public void onPause()
	{
		
		// Unbinds the inherited network receiver; onResume binds it again.
		unbindReciever();
		
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		bindReciever();
	}
}
