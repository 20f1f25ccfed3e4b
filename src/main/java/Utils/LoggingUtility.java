package Utils;

import Abstractions.GlobalCache;
import Abstractions.RESTAsyncResponseHandler;

import Entity.User;

import android.content.Context;
import android.os.Build;

public class LoggingUtility
{

	public static void Log(String logText, int logLevel, Context activity)
	{
		// Nothing is sent unless the cached user's logLevel is above zero. userId is that same
		// user's id: the customer's when one is cached, else the driver's.
		if(checkLogLevel()) new RESTClient().forLog().forSubmit().post(new ParamsBuilder().add("userId",Integer.toString((GlobalCache.getCustomer()!=null ? GlobalCache.getCustomer() : GlobalCache.getDriver()).id))
				.add("deviceModel", Build.MANUFACTURER +" "+Build.MODEL)
				.add("logText", logText).add("logLevel", Integer.toString(logLevel)).getParams(), new RESTAsyncResponseHandler(activity)
		{

			@Override
			public void onSuccess(String content)
			{
			}

			@Override
			public void onFailure(Throwable error, String content)
			{
			}

		});
	}

	public static boolean checkLogLevel()
	{
		User usr=null;
		if(GlobalCache.getDriver()!=null) usr=GlobalCache.getDriver();
		// When both are cached, the customer's level decides.
		if(GlobalCache.getCustomer()!=null) usr=GlobalCache.getCustomer();
		if(usr!=null && usr.logLevel>0) return true;
		else return false;

	}
}
