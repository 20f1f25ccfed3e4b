package Utils;

import Abstractions.GlobalCache;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

public class Notification
{
	/**
	 * Returns true when registration had to be started, because the id arrives later. Returns
	 * false when an id already existed and has been stored in GlobalCache.
	 */
	public static boolean registerDeviceIfNotAlreadyRegistered(Activity activity)
	{
		boolean needsRegistration = true;
		GCMRegistrar.checkDevice(activity);
		GCMRegistrar.checkManifest(activity);
		String regId = GCMRegistrar.getRegistrationId(activity);
		if (regId.equals(""))
		{
			// Not registered yet: register the device with GCM.
			GCMRegistrar.register(activity, Constants.SENDER_ID);
		}
		else
		{
			GlobalCache.setRegistrationId(regId);
			needsRegistration = false;
		}
		return needsRegistration;
	}

	/**
	 * Notifies UI to display a message.
	 * 
	 * @param context
	 *            application's context.
	 * @param message
	 *            message to be displayed.
	 */
	public static void displayMessage(Context context, String message)
	{
		// Receivers must listen for the "DISPLAY_MESSAGE" action and read the "message" extra.
		Intent intent = new Intent("DISPLAY_MESSAGE");
		intent.putExtra("message", message);
		context.sendBroadcast(intent);
	}
}
