/*
 * Failure handler for async HTTP calls that closes any progress dialog and shows one error message
 * box. It picks the text by connectivity, then by the server's error body, then by timeout type.
 * Messages are English or Spanish, following the locale in GlobalCache, which is read again on
 * each failure.
 */
package Abstractions;

import Entity.ErrorResponse;

import Utils.EntityDeserializer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;

public class RESTAsyncResponseHandler extends AsyncHttpResponseHandler {

    private Context context;
    /**
     * Once a failure finds no network this stays false for the life of the handler, so later
     * failures on the same instance take the no-network path.
     */
    private boolean online = true;
    private ProgressDialog progressDialog;
    /**
     * Keeps no-network dialogs from stacking up, and is cleared when the user presses that
     * dialog's button.
     */
    private boolean dialogDisplaying = false;
    private String socketTimeoutException;
    private String noNetwork;
    private String oopsMessage;

    public RESTAsyncResponseHandler(Context context) {
        this.context = context;
    }

    public RESTAsyncResponseHandler(Context context, ProgressDialog progressDialog) {
        this.context = context;
        this.progressDialog = progressDialog;
    }

    @Override
    public void onFailure(Throwable error, String content) {
        Log.e("Dorrania", content, error);
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        // Loaded per failure, so a locale change in GlobalCache takes effect on the next error.
        getLocaleString();
        if (!isOnline()) {
            online = false;
        }

        if (!online && !dialogDisplaying) {
            dialogDisplaying =true;
            new NeutralMessageBox(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialogDisplaying = false;
                }
            }).show(context, "Error", noNetwork);
        } else {
            // The response body is parsed as an XML Error element, and when that yields an object
            // its message is shown as the server wrote it, ahead of the timeout check.
            ErrorResponse errorResponse = EntityDeserializer.getObjectFor(content, ErrorResponse.class);
            if (errorResponse != null)
                new NeutralMessageBox().show(context, "Error", errorResponse.message);
            else if(error instanceof SocketTimeoutException || error instanceof ConnectTimeoutException)
                new NeutralMessageBox().show(context, "Error", socketTimeoutException);
            else
                new NeutralMessageBox().show(context, "Error", oopsMessage);
        }
    }

    private void getLocaleString() {
        // Only the word "Spanish", in any case, picks Spanish; null or any other value falls back
        // to English.
        if("Spanish".equalsIgnoreCase(GlobalCache.getLocale()))
        {
           noNetwork = "Es necesario estar conectado a Internet para utilizar esta aplicacion";
           oopsMessage = "Oops! Ha ocurrido un error. Por favor, intenta de nuevo";
           socketTimeoutException = "Servicio de tiempo de espera";
        }
        else
        {
            noNetwork = "The internet connection appears to be offline";
            oopsMessage = "Oops. Something has gone wrong. Please try again";
            socketTimeoutException = "Service timed out";
        }


    }

    /**
     * Counts as online when an active network exists and is connected or connecting.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
