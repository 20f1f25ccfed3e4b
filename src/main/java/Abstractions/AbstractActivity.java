/*
 * Base activity with an onCreate overload that runs the platform onCreate and then inflates the
 * given layout resource as its content.
 */
package Abstractions;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Bundle;

public abstract class AbstractActivity extends Activity
{
    private boolean isReceiverBound = false;
    BroadcastReceiver networkStateIntentReceiver;

    protected void onCreate(Bundle savedInstanceState,int layout) {
        super.onCreate(savedInstanceState);
        setContentView(layout);

    }
}
