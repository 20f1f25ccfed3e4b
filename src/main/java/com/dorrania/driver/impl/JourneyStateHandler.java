/*
 * Maps the status of the cached journey to the driver's next screen or state. CREATED and ARRIVED
 * only set the shared static Home.DRIVER_STATE. STARTED, PAYMENT PENDING, COMPLETED, and CANCELLED
 * with a receipt mark the launch as user-controlled, open the journey or receipt screen, finish
 * Home and cancel the given progress dialog. Any other status returns the driver to waiting for
 * requests and removes the journey-in-progress key.
 */
package com.dorrania.driver.impl;

import Abstractions.GlobalCache;

import Entity.Journey;

import State.DriverState;

import Utils.SecureVault;

import android.app.ProgressDialog;
import android.content.Intent;

import com.dorrania.driver.activity.ActiveJourney;
import com.dorrania.driver.activity.Home;
import com.dorrania.driver.activity.Receipt;

public class JourneyStateHandler {

	private Home homeActivity;
	private ProgressDialog progressDialog;

	public JourneyStateHandler(Home homeActivity, ProgressDialog progressDialog) {
		this.homeActivity = homeActivity;
		this.progressDialog = progressDialog;
	}

	public void handle() {
		// A journey must be cached here. The status is compared by calling equals on the literals,
		// so a null status falls through to the final branch.
		Journey currentJourney = GlobalCache.getJourney();

		String journeyStatus = currentJourney.status;
		if ("CREATED".equals(journeyStatus)) {
			Home.DRIVER_STATE = DriverState.RequestAccepted;
		} else if ("ARRIVED".equals(journeyStatus)) {
			Home.DRIVER_STATE = DriverState.Arrived;
		} else if ("STARTED".equals(journeyStatus)) {
			homeActivity.setStartNewActivityAsUserControlledFlow();
			homeActivity.startActivity(new Intent(homeActivity,
					ActiveJourney.class));
			homeActivity.finish();
			progressDialog.cancel();
		} else if ("PAYMENT PENDING".equals(journeyStatus)
				|| "COMPLETED".equals(journeyStatus)
				|| ("CANCELLED".equals(journeyStatus) && currentJourney.receipt != null)) {
			homeActivity.setStartNewActivityAsUserControlledFlow();
			homeActivity.startActivity(new Intent(homeActivity, Receipt.class));
			homeActivity.finish();
			progressDialog.cancel();
		} else {
			Home.DRIVER_STATE = DriverState.WaitingForRequests;
			SecureVault secureVault = new SecureVault(homeActivity);
			secureVault.getDriverPreference().removeJourneyInProgressKey();
		}
	}
}
