/*
 * Shadows loopj's ResponderHandler. The replacement constructor keeps a strong reference to the
 * response handler, and handleMessage forwards each message to that handler's non-public
 * handleMessage by reflection. The callback therefore stays reachable until its message is
 * handled.
 */
package com.dorrania.driver;

import android.os.Message;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.lang.reflect.Method;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test host setting: loopj 1.4.4 holds each response handler weakly until the paused main looper
 * handles its answer, so a garbage collection in between would drop the callback.
 */
@Implements(className = "com.loopj.android.http.AsyncHttpResponseHandler$ResponderHandler", isInAndroidSdk = false)
public class StrongResponder {
    private AsyncHttpResponseHandler responder;

    @Implementation
    protected void __constructor__(AsyncHttpResponseHandler responder) {
        this.responder = responder;
    }

    @Implementation
    public void handleMessage(Message msg) throws Exception {
        // getDeclaredMethod finds the method on AsyncHttpResponseHandler itself whatever its
        // visibility, and setAccessible lifts the access check for the invoke.
        Method m = AsyncHttpResponseHandler.class.getDeclaredMethod("handleMessage", Message.class);
        m.setAccessible(true);
        m.invoke(responder, msg);
    }
}
