/*
 * Shows a three-image walkthrough in Spanish or English, chosen by GlobalCache's locale. Images
 * are taken from the front of a list, so each tap on the image or on "next" shows the following
 * one, and a tap after the last image closes the screen.
 */
package com.dorrania.driver.activity;

import Abstractions.AbstractActivity;
import Abstractions.GlobalCache;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.crittercism.app.Crittercism;
import com.dorrania.driver.R;

import java.util.ArrayList;
import java.util.List;

public class MoreInfo extends AbstractActivity {

	private ImageView infoView;
	private List<Integer> images;

	private SharedPreferences sharedPreferencesOrientation;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		sharedPreferencesOrientation = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		setRequestedOrientation(sharedPreferencesOrientation.getInt("Orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
		onCreate(savedInstanceState, R.layout.more_info);
		Crittercism.leaveBreadcrumb("MoreInfo");
		setUpImages();
		setUpEventListeners();
	}

	private void setUpImages() {
		infoView = (ImageView) findViewById(R.id.more_info_view);
		images = new ArrayList<Integer>();
		// The comparison ignores case, and any other locale, including null, falls through to the
		// English images.
		if ("Spanish".equalsIgnoreCase(GlobalCache.getLocale())) {
			images.add(R.drawable.spanish_1);
			images.add(R.drawable.spanish_2);
			images.add(R.drawable.spanish_3);
		} else {
			images.add(R.drawable.english_1);
			images.add(R.drawable.english_2);
			images.add(R.drawable.english_3);
		}
		// Removing the first image as it is shown leaves two in the list: two taps show them, and
		// the third tap finishes.
		infoView.setImageResource(images.remove(0));
	}

	private void setUpEventListeners() {
		infoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (images.size() > 0) {
					infoView.setImageResource(images.remove(0));
				} else {
					finish();
					onBackPressed();
				}
			}
		});
		findViewById(R.id.tv_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "Left" closes the walkthrough at once, whichever image is showing.
				finish();
				onBackPressed();
			}
		});
		findViewById(R.id.tv_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reuses the image's click handler, so "next" and a tap on the image advance in
				// the same way.
				infoView.performClick();
			}
		});
	}
}
