/*
 * Shows a two-way choice after the profile is created. The header's next and back views are hidden
 * and the back key is disabled, so the driver can only move forward to one of the two screens.
 * Each button starts its screen without finishing this one.
 */
package com.dorrania.driver.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorrania.driver.R;
import com.dorrania.driver.impl.AbstractActivity;

/**
 * Choice shown after the profile is created. Company goes to CompanyCabList to choose the
 * company, and standalone driver goes to CreateCab for car details.
 */
public class DriverType extends AbstractActivity
{

	private SharedPreferences sharedPreferencesOrientation;

	public void onCreate(Bundle savedInstanceState)
	{
		sharedPreferencesOrientation = getSharedPreferences("MyPreferences",
				MODE_PRIVATE);
		setRequestedOrientation(sharedPreferencesOrientation.getInt(
						"Orientation",
						ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
		onCreate(savedInstanceState, R.layout.driver_type);

		((TextView) findViewById(R.id.tv_header))
				.setText(getString(R.string.driver_type));
		
		// GONE removes both header navigation views from the layout, leaving only the two choice
		// buttons.
		findViewById(R.id.tv_next).setVisibility(View.GONE);
		findViewById(R.id.tv_left).setVisibility(View.GONE);

		findViewById(R.id.btn_company).setOnClickListener(
				new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(DriverType.this, CompanyCabList.class);
						startActivity(intent);

					}
				});
		
		findViewById(R.id.btn_standalone_driver).setOnClickListener(
				new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(DriverType.this, CreateCab.class);
						startActivity(intent);

					}
				});

	}
	
	/**
	 * The back key does nothing here, so the driver cannot return to the profile form.
	 */
	@Override
	public void onBackPressed() {
		
	}

	@Override
	public void onPause()
	{
		// The receiver is unbound while the activity is paused and bound again in onResume, which
		// keeps the two calls paired.
		unbindReciever();
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		bindReciever();
	}
}
