/*
 * Uploads a local image file to the profile-image resource of the cached customer or driver, then
 * reports the outcome on the UI thread. doInBackground sends a multipart PUT with service
 * credentials and reduces the result to one of two marker strings. onPostExecute branches on that
 * marker: on failure it shows an alert built from the caller's title and message. On success it
 * fetches the user record again and stores it in GlobalCache.
 */
package Utils;

import Abstractions.GlobalCache;

import Entity.Customer;
import Entity.Driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageUploaderTask extends AsyncTask<String, Void, String>
{
	private Activity				activity;
	private boolean					isCustomerFlow;
	private String					SUCCESS	= "SUCCESS";
	private String					FAILURE	= "FAILURE";
	private String saveFailedTitle;
	private String saveFailedMessage;
	
	public ImageUploaderTask(Activity activity, boolean isCustomerFlow, String saveFailedTitle, String saveFailedMessage)
	{
		this.activity = activity;
		this.isCustomerFlow=isCustomerFlow;
		this.saveFailedTitle=saveFailedTitle;
		this.saveFailedMessage=saveFailedMessage;
	}
	
	@Override
	protected String doInBackground(String... params)
	{
		// Only the first argument is read, and it is the path of the file to send.
		String filepath = params[0];
		String requestFor="";
		if(isCustomerFlow) requestFor="customers";
		else requestFor="drivers";
		// The id comes from GlobalCache, so the matching customer or driver must already be cached
		// before execute is called.
		String requestType=(	isCustomerFlow?GlobalCache.getCustomer().id:GlobalCache.getDriver().id)+
				"/profileImage"; 
		HttpResponse response = null;
		DefaultHttpClient httpClient = null;
		// The collection name and "<id>/profileImage" are the two format arguments filled into
		// BASE_URL.
		String uri = String.format(RESTClient.BASE_URL, requestFor, requestType);
		HttpPut httpPut = new HttpPut(uri);

		// Multipart entity carrying the image file
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

		// The part is declared image/png whatever the file actually holds.
		FileBody file = new FileBody(new File(filepath), "image/png");

		entity.addPart("image", file);
		httpPut.setEntity(entity);

		httpPut.addHeader("Language", GlobalCache.getLocale());

		httpClient = new DefaultHttpClient();
		// AuthScope.ANY lets these credentials answer a challenge from any host or realm.
		httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY,
				new UsernamePasswordCredentials(RESTClient.SERVICE_USERNAME, RESTClient.SERVICE_PASSWORD));

		try
		{
			response = httpClient.execute(httpPut);
		}
		catch (IOException e)
		{
			// A network error returns FAILURE, and the finally block still shuts the client down.
			return this.FAILURE;
		}
		finally
		{
			// The status line is already read, so the connections can be released here.
			httpClient.getConnectionManager().shutdown();
		}
		// Any status of 300 or above counts as failure. For example, 204 gives SUCCESS and 401
		// gives FAILURE.
		return response.getStatusLine().getStatusCode() >= 300? this.FAILURE: this.SUCCESS;
	}

	@Override
	protected void onPostExecute(String response)
	{
		// The identity comparison holds because doInBackground returns this same field object, not
		// an equal copy.
		if (response == this.FAILURE)
		{
			AlertDialog alertDialog = new AlertDialog.Builder(this.activity).create();
			alertDialog.setTitle(saveFailedTitle);
			alertDialog.setMessage(saveFailedMessage);
			alertDialog.setButton("OK", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
			alertDialog.show();
		}
		else
		{
			RESTClient restClient;
			// After a successful upload the user is fetched again, so the cached entity matches
			// the server's record.
			if(isCustomerFlow) restClient= new RESTClient().forCustomer().forId(GlobalCache.getCustomer().id);
			else restClient= new RESTClient().forDriver().forId(GlobalCache.getDriver().id);
			restClient.get(new AsyncHttpResponseHandler()
			{

				@Override
				public void onSuccess(String content)
				{
					if(isCustomerFlow) GlobalCache.setCustomer(EntityDeserializer.getObjectFor(content, Customer.class));
					else GlobalCache.setDriver(EntityDeserializer.getObjectFor(content, Driver.class));
				}

				// A failed refetch leaves the cached entity unchanged.
				@Override
				public void onFailure(Throwable error, String content)
				{
				}

			});
		}

	}
}
