/*
 * Message screen whose accept button opens SignIn and finishes itself, so Back from SignIn does
 * not return here. It extends the plain Activity rather than the app's base class, so it calls
 * super.onCreate first, then applies the stored orientation and sets its own content view.
 */
package com.dorrania.driver.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import com.crittercism.app.Crittercism;
import com.dorrania.driver.R;

public class RegistrationRequestMessage extends Activity {
	private SharedPreferences sharedPreferencesOrientation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sharedPreferencesOrientation = getSharedPreferences("MyPreferences",
				Context.MODE_PRIVATE);
		setRequestedOrientation(sharedPreferencesOrientation.getInt(
				"Orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
		setContentView(R.layout.registration_request_message);

		Crittercism.leaveBreadcrumb("Registration Request message");

		findViewById(R.id.btn_accept).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						startActivity(new Intent(
								RegistrationRequestMessage.this, SignIn.class));
						// Finishing removes this screen from the back stack once SignIn has been
						// started.
						RegistrationRequestMessage.this.finish();
					}
				});
	}
}
