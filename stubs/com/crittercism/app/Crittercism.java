// Stand-in for the Crittercism crash reporter: calls are only logged.
package com.crittercism.app;

import android.content.Context;
import android.util.Log;
import org.json.JSONObject;

public class Crittercism {
    private static final String TAG = "Crittercism";

    public static void init(Context context, String appId, JSONObject config) {
        Log.i(TAG, "init " + appId + " " + config);
    }

    public static void leaveBreadcrumb(String breadcrumb) {
        Log.i(TAG, "breadcrumb: " + breadcrumb);
    }
}
