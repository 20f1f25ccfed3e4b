/*
 * Polls the server every 10 seconds for pending cab requests while its queue is empty. It queues
 * each request whose id has not been handed out before and which is not already waiting.
 * getNextCabRequestId hands these out one at a time and records each id in declinedRequests, so
 * later polls never queue it again. A NullPointerException during a poll triggers a reload of the
 * driver into GlobalCache from the stored DRIVERID.
 */
package com.dorrania.driver.impl;

import Abstractions.GlobalCache;
import Abstractions.RESTAsyncResponseHandler;

import Entity.CabRequest;
import Entity.CabRequests;
import Entity.Driver;

import Utils.EntityDeserializer;
import Utils.RESTClient;
import Utils.SecurePreferences;
import Utils.SecureVault;

import android.app.Activity;
import android.util.Log;

import com.loopj.android.http.RequestParams;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CabRequestAggregator
{
    /**
     * Duplicate detection here goes through CabRequest's equals, because contains is called with
     * the whole object.
     */
    private ConcurrentLinkedQueue<CabRequest> waitingRequests;
    /**
     * Holds every id handed out by getNextCabRequestId, whether or not the driver declined it.
     * This code never removes from it.
     */
    private ConcurrentLinkedQueue<Integer> declinedRequests;
    private Timer timer;
    private Activity activity;

    public CabRequestAggregator(Activity activity)
    {
        this.waitingRequests = new ConcurrentLinkedQueue<CabRequest>();
        this.declinedRequests = new ConcurrentLinkedQueue<Integer>();
        this.activity = activity;
    }

    public void startAggregating()
    {
        // A running timer makes repeated calls no-ops. stopAggregating nulls it so a new one can
        // be created.
        if (timer == null)
        {
            timer = new Timer();
            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // The server is asked only after the queue drains. If a poll queues requests 7
                    // and 9, no further poll happens until both have been handed out.
                    if (waitingRequests.isEmpty()) {
                        try {
                            RESTClient restClient = new RESTClient();
                            restClient.forDriver()
                                    .forCabRequests()
                                    .get(new RequestParams(),
                                            new RESTAsyncResponseHandler(activity) {
                                                @Override
                                                public void onSuccess(String content) {
                                                    CabRequests cabRequestsContainer = EntityDeserializer.getObjectFor(content, CabRequests.class);
                                                    if (cabRequestsContainer != null) {
                                                        List<CabRequest> cabRequests = cabRequestsContainer.cabRequests;
                                                        if (cabRequests != null && cabRequests.size() != 0) {
                                                            for (CabRequest cabRequest : cabRequests) {
                                                                // An id already handed out is dropped even when the
                                                                // server still lists it.
                                                                if (!declinedRequests.contains(cabRequest.id) &&
                                                                        !waitingRequests.contains(cabRequest)) {
                                                                    waitingRequests.offer(cabRequest);
                                                                }
                                                            }
                                                        }
                                                    }

                                                }

                                                // A failure is ignored, and the next tick simply
                                                // polls again.
                                                @Override
                                                public void onFailure(Throwable error, String content) {
                                                }
                                            }
                                    );
                        } catch (NullPointerException ex) {
                            // Reload the driver into the cache when it is missing
                            SecurePreferences pref = new SecureVault(activity).getDriverPreference();
                            // Without a stored DRIVERID this tick does nothing further.
                            if (pref.containsKey("DRIVERID")) {
                                RESTClient restClient = new RESTClient();
                                restClient.forDriver()
                                        .forId(pref.getString("DRIVERID"))
                                        .get(new RequestParams(),
                                                new RESTAsyncResponseHandler(activity) {
                                                    @Override
                                                    public void onSuccess(String content) {
                                                        // Later ticks retry the poll once the driver has
                                                        // been cached.
                                                        GlobalCache.setDriver(EntityDeserializer.getObjectFor(content, Driver.class));
                                                    }

                                                    @Override
                                                    public void onFailure(Throwable error, String content) {
                                                    }
                                                }
                                        );
                            }
                        } catch (Exception e) {
                            // Catching here keeps the exception from escaping run, which would
                            // terminate the Timer's thread and end all further polling.
                            Log.e("Driver", "CabRequestAggregator", e);
                        }
                    }
                }
            }, 0, 10000);
        }
    }

    public void stopAggregating()
    {
        if (timer != null)
        {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Returns 0 when nothing is waiting, and the orchestrator treats 0 as "no request". Otherwise
     * it removes the oldest request, records its id as handed out and returns that id.
     */
    public Integer getNextCabRequestId()
    {
        Integer customerRequestId;
        if (waitingRequests.size() == 0) {
            customerRequestId = 0;
        } else {
            CabRequest customerRequest = this.waitingRequests.poll();
            // The id is recorded before it is returned, so a poll that runs concurrently cannot
            // queue it again.
            this.declinedRequests.add(customerRequest.id);
            customerRequestId = customerRequest.id;

        }
        return customerRequestId;
    }
}
