/*
 * Base activity for driver screens. Subclasses use it to inflate a layout during creation, to flag
 * the next activity launch as user-controlled, and to register or unregister a connectivity-change
 * receiver. The receiver is registered only when the isReceiverBound flag is clear, so repeated
 * bind calls add just one registration.
 */
package com.dorrania.driver.impl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;

public class DriverAbstractActivity extends Activity {
    

    // Boolean to detect if NEW activity is to be launched.
    private boolean startNewActivityAsUserControlledFlow = false;
	public void setStartNewActivityAsUserControlledFlow()
    {
    	this.startNewActivityAsUserControlledFlow = true;
    }
    
    private boolean isReceiverBound = false;
    BroadcastReceiver networkStateIntentReceiver;
    /**
     * Takes the layout resource id together with the saved state, so a subclass can create and set
     * its view in one call.
     */
    protected void onCreate(Bundle savedInstanceState, int view) 
	{
    	super.onCreate(savedInstanceState);
		setContentView(view);
	}
    
    public void bindReciever()
    {
	    	if(!isReceiverBound)
	    	{
		    	isReceiverBound = true;
		    	networkStateIntentReceiver = new NetworkStateIntentReceiver();
		    	IntentFilter filter = new IntentFilter();
		    	filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
		    	registerReceiver(networkStateIntentReceiver, filter);
	    	}
    }
    public void unbindReciever()
    {
	    	isReceiverBound = true;
			unregisterReceiver(networkStateIntentReceiver);
			isReceiverBound = false;
    }
}
