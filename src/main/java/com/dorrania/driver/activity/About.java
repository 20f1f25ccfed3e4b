/*
 * Shows an about screen whose four tappable views all route through one onClick switch. Two of
 * them open neutral message boxes (a rating note and the app version), one opens the legal link
 * through an ACTION_VIEW intent, and back starts Home. The version name is read once in onCreate
 * and kept in a field so the version box can show it later. The inherited network receiver is
 * bound in onResume and unbound in onPause.
 */
package com.dorrania.driver.activity;

import Abstractions.NeutralMessageBox;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.dorrania.driver.R;
import com.dorrania.driver.impl.AbstractActivity;

public class About extends AbstractActivity implements View.OnClickListener
{
	private SharedPreferences sharedPreferencesOrientation;
	String versionName;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		sharedPreferencesOrientation = getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
		// Uses the orientation saved under "Orientation" in "MyPreferences"; landscape applies
		// when nothing was saved.
		setRequestedOrientation(sharedPreferencesOrientation.getInt("Orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
		setContentView(R.layout.about);

		Crittercism.leaveBreadcrumb("Entered About Screen");
		
		((TextView) findViewById(R.id.tv_header_title)).setText(R.string.about);

		findViewById(R.id.tv_rate_on_apps_store).setOnClickListener(this);
		findViewById(R.id.tv_version).setOnClickListener(this);
		findViewById(R.id.tv_legal).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		
		PackageInfo pInfo;
		try
		{
			// Flags value 0 asks only for basic package info. If the lookup fails, versionName
			// stays null.
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		

	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.tv_rate_on_apps_store:
			// The empty listener means pressing the box's button triggers no further action.
			new NeutralMessageBox(new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			}).show(this, getString(R.string.rating), getString(R.string.rating_message));
			break;
		case R.id.tv_version:

			new NeutralMessageBox(new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			}).show(this, getString(R.string.app_version), versionName);
			break;
		case R.id.tv_legal:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.legal_link))));
			break;
		case R.id.btn_back:
			// Back opens Home as a new activity rather than finishing this one.
			startActivity(new Intent(this, Home.class));
			break;
		}
	}
	
	@Override
	public void onPause()
	{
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
