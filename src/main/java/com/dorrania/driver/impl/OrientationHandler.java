/*
 * Stores a toggled orientation in shared preferences through AbstractActivity's static editor,
 * starting from SignIn's static currentOrientation. An odd toggleCount stores the opposite of it
 * and an even one stores it unchanged. Orientations other than portrait or landscape store
 * nothing, but commit still runs.
 */
package com.dorrania.driver.impl;

import android.content.pm.ActivityInfo;

import com.dorrania.driver.activity.SignIn;

public class OrientationHandler {

	public void savePreferences(int toggleCount)
	{
		if (SignIn.currentOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			if (toggleCount % 2 != 0) {
				AbstractActivity.editPrefs.putInt("Orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				AbstractActivity.editPrefs.putInt("Orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		} else if (SignIn.currentOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			if (toggleCount % 2 != 0) {
				AbstractActivity.editPrefs.putInt("Orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				AbstractActivity.editPrefs.putInt("Orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		AbstractActivity.editPrefs.commit();
	}
}
