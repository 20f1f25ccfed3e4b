/*
 * Shows cab requests to the driver one at a time. A 5-second timer takes the next id, taking it
 * first from pushed notifications and otherwise from the aggregator's polled queue. It then stops
 * itself, fetches the full request and passes it to the controller on the UI thread. An
 * unparseable or failed fetch restarts the timer. Starting the timer also starts the aggregator,
 * and stopping it stops the aggregator.
 */
package com.dorrania.driver.impl;

import Entity.CabRequest;
import Entity.CabRequestNotification;

import Utils.EntityDeserializer;
import Utils.LoggingUtility;
import Utils.RESTClient;

import android.app.Activity;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CabBookingOrchestrator {
	private CabRequestController cabRequestController;
	/**
	 * Static, so ids recorded by any instance suppress polled duplicates in all of them. This code
	 * only adds to it.
	 */
	private static ConcurrentLinkedQueue<Integer> cabRequestsArrived = new ConcurrentLinkedQueue<Integer>();
	private Timer timer;
	private Activity activity;
	private CabRequestAggregator cabRequestAggregator;
	private ConcurrentLinkedQueue<CabRequestNotification> cabRequestNotifications;

	public CabBookingOrchestrator(Activity activity, CabRequestController cabRequestController,
			CabRequestAggregator cabRequestAggregator) {
		this.cabRequestController = cabRequestController;
		this.activity = activity;
		this.cabRequestAggregator = cabRequestAggregator;
		this.cabRequestNotifications = new ConcurrentLinkedQueue<CabRequestNotification>();
	}

	public void startTimer() {
		// Calls made while the timer is already running are no-ops. The first tick runs
		// immediately.
		if (timer == null) {
			cabRequestAggregator.startAggregating();
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					String customerRequestId = getNextCabRequestId();

					if (customerRequestId != null) {
						// Stopping after one id means only one request is fetched and shown at a
						// time. The timer restarts only through startTimer, which runs again on a
						// failed fetch or an unparseable response, so it is stopped before the fetch.
						stopTimer();
						CabBookingOrchestrator.this.fetchAndShowCabRequest(customerRequestId);
					}
				}
			}, 0, 5000);
		}
	}

	private void fetchAndShowCabRequest(String customerRequestId) {
		RESTClient restClient = new RESTClient();
		restClient.forCabRequest().forId(customerRequestId).get(new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				final CabRequest cabRequest = EntityDeserializer.getObjectFor(content, CabRequest.class);
				// A response that deserializes to null is treated like a failure: polling resumes.
				if (cabRequest == null) {
					startTimer();
				} else {
					LoggingUtility.Log("Displaying customer request : " + cabRequest.id, 0, activity);
					// The controller call is posted to the activity's UI thread rather than run on
					// the HTTP callback's thread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							cabRequestController.startCustomerRequest(cabRequest, CabBookingOrchestrator.this);
						}
					});
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				startTimer();
			}
		});
	}

	private String getNextCabRequestId() {
		// Notifications always take priority, and the polled queue is consulted only when none are
		// pending.
		CabRequestNotification cabRequestNotification = cabRequestNotifications.poll();
		String customerRequestId = null;
		if (cabRequestNotification == null) {
			Integer id = this.cabRequestAggregator.getNextCabRequestId();
			// The aggregator returns 0 when it has nothing. A polled id that is already recorded
			// is skipped. For example, if notification "42" arrived earlier, a later poll
			// returning 42 yields null here.
			if (id != 0 && !cabRequestsArrived.contains(id)) {
				LoggingUtility.Log("Cab request received from polling shown : " + id, 0, activity);
				cabRequestsArrived.offer(id);
				customerRequestId = Integer.toString(id);
			}
		} else {
			LoggingUtility.Log("Cab request received from notification shown : " + cabRequestNotification.id, 0,
					activity);
			// Notification ids are not checked against cabRequestsArrived, because
			// addCabRequestNotification already recorded them.
			customerRequestId = cabRequestNotification.id;
		}
		return customerRequestId;
	}

	public void addCabRequestNotification(CabRequestNotification cabRequestNotification) {
		this.cabRequestNotifications.offer(cabRequestNotification);
		// Recording the id here stops the same request from being shown a second time when polling
		// returns it.
		cabRequestsArrived.offer(Integer.parseInt(cabRequestNotification.id));
		LoggingUtility.Log("Received cab request notification : " + cabRequestNotification.id, 0, activity);
	}

	public void stopTimer() {
		// A cancelled Timer cannot be rescheduled, so it is discarded and startTimer builds a new
		// one.
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
			this.cabRequestAggregator.stopAggregating();
		}
	}
}
