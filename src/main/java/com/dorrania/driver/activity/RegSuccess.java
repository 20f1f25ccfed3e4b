/*
 * Confirmation screen shown after registration. Both the accept button and Back go to SignIn with
 * FLAG_ACTIVITY_CLEAR_TOP, which removes any activities above an existing SignIn in the task. The
 * receiver is bound in onResume and unbound in onPause, so it listens only while this screen is in
 * the foreground.
 */
package com.dorrania.driver.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import com.crittercism.app.Crittercism;
import com.dorrania.driver.R;
import com.dorrania.driver.impl.AbstractActivity;

public class RegSuccess extends AbstractActivity {
	private SharedPreferences sharedPreferencesOrientation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		sharedPreferencesOrientation = getSharedPreferences("MyPreferences",
				Context.MODE_PRIVATE);
		setRequestedOrientation(sharedPreferencesOrientation.getInt(
				"Orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
		super.onCreate(savedInstanceState, R.layout.registration_successfull);

		Crittercism.leaveBreadcrumb("Registration Successful");

		findViewById(R.id.btn_accept).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Routes through onBackPressed so the button and Back share one navigation
						// path.
						onBackPressed();
					}
				});
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(RegSuccess.this, SignIn.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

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
