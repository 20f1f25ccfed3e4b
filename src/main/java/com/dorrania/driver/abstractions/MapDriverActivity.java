/*
 * Base activity that sends a GET to the driver off-duty endpoint when it is destroyed, unless the
 * exit was marked user-controlled or no driver is cached. Code that leaves on purpose calls
 * setStartNewActivityAsUserControlledFlow first, and the flag stays set until
 * setStartNewActivityAsSystemFlow clears it.
 */
package com.dorrania.driver.abstractions;

import Abstractions.GlobalCache;
import Abstractions.RESTAsyncResponseHandler;

import Utils.RESTClient;

import android.support.v4.app.FragmentActivity;

import com.loopj.android.http.RequestParams;

public class MapDriverActivity extends FragmentActivity {
    private boolean startNewActivityAsUserControlledFlow = false;


	@Override
	protected void onDestroy() {
		if (startNewActivityAsUserControlledFlow || GlobalCache.getDriver() == null){
			super.onDestroy();
		}else{
			// Both handlers ignore the response, and the request is asynchronous, so destruction
			// does not wait for it.
			new RESTClient().forDriver().forOffDuty().get(new RequestParams(), new RESTAsyncResponseHandler(this) {
				@Override
				public void onSuccess(String response) {

				}
				@Override
				public void onFailure(Throwable error, String content) {

				}
			});

			super.onDestroy();
		}
	}
	
    public void setStartNewActivityAsUserControlledFlow(){
    	startNewActivityAsUserControlledFlow = true;
    }
    
    public void setStartNewActivityAsSystemFlow(){
    	startNewActivityAsUserControlledFlow = false;
    }
}
