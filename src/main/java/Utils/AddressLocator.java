/*
 * Turns a latitude and longitude into a readable address and writes it into an EditText, with a
 * modal progress dialog shown meanwhile. The device Geocoder is tried first, and the first
 * result's address lines are joined with commas. If that throws, the routing REST service is asked
 * asynchronously, using the coordinates stored in fields by setAddressLocationFor, which getParams
 * reads later. Both lookup paths cancel the dialog once they have set either the address or the
 * error text.
 */
package Utils;

import Abstractions.RESTAsyncResponseHandler;

import Entity.GeoCodeAddress;

import android.app.Activity;
import android.app.ProgressDialog;
import android.location.Address;
import android.location.Geocoder;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AddressLocator {
    private Activity activity;
    private int errorMessageId;
    private EditText addressEditView;
    private int waitMessageId;
    private double latitude;
    private double longitude;

    public AddressLocator(Activity activity, int errorMessageId, EditText addressEditView, int waitMessageId) {
        this.activity = activity;
        this.errorMessageId = errorMessageId;
        this.addressEditView = addressEditView;
        this.waitMessageId = waitMessageId;
    }

    /**
     * Coordinates are kept in fields because the asynchronous fallback builds its request from
     * them after this method returns.
     */
    public void setAddressLocationFor(double latitude, double longitude){
        this.latitude = latitude;
        this.longitude = longitude;
        Geocoder coder = new Geocoder(activity, Locale.getDefault());
        List<Address> addresses = new ArrayList<>();
        // The dialog is not user-cancelable, so it stays up until one of the cancel calls below
        // runs.
        final ProgressDialog progressDialog = ProgressDialog.show(activity, "", activity.getString(waitMessageId), false, false);
        try {
            // Without a geocoder service the list stays empty and the error text is shown; only an
            // exception, such as an IOException from getFromLocation, reaches the REST fallback.
            if (Geocoder.isPresent()) {
                addresses = coder.getFromLocation(latitude, longitude, 1);
            }

            // A max line index of -1 means the address has no lines.
            if(addresses == null || addresses.size() == 0 || addresses.get(0).getMaxAddressLineIndex() == -1) {
                addressEditView.setText(errorMessageId);
            }
            else{
                String message = "";
                Address currentAddress = addresses.get(0);
                // With lines "10 Main St" and "Springfield" this builds "10 Main St, Springfield,
                // ", and the substring below drops the trailing ", ".
                for (int i = 0; i <= currentAddress.getMaxAddressLineIndex(); i++) {
                    message += currentAddress.getAddressLine(i) + ", ";
                }
                addressEditView.setText(message.substring(0, message.length() - 2));
            }

            progressDialog.cancel();
        } catch (Exception e) {
            // Fall back to the server-side reverse geocoding
            RESTClient restClient = new RESTClient();
            restClient.forRouting().forAddressFromLatLong()
                    .get(getParams(), new RESTAsyncResponseHandler(activity) {
                        @Override
                        public void onSuccess(final String response) {
                            // The parsed address is null when the response cannot be read as a
                            // GeoCodeAddress, which leads to the error text.
                            GeoCodeAddress geoCodeAddress = EntityDeserializer.getObjectFor(response, GeoCodeAddress.class);
                            if(geoCodeAddress == null || geoCodeAddress.formattedAddress == null || geoCodeAddress.formattedAddress.isEmpty()){
                                addressEditView.setText(errorMessageId);
                            }
                            else {
                                String strAddress = geoCodeAddress.formattedAddress;
                                addressEditView.setText(strAddress.substring(0, strAddress.length() - 2));
                            }

                            progressDialog.cancel();
                        }

                        @Override
                        public void onFailure(final Throwable error, final String content) {
                            addressEditView.setText(errorMessageId);
                            progressDialog.cancel();
                        }
                    });
        }
    }

    /**
     * Sends the stored coordinates as decimal strings produced by String.valueOf.
     */
    private RequestParams getParams() {
        return new ParamsBuilder()
                .add("latitude", String.valueOf(latitude))
                .add("longitude", String.valueOf(longitude))
                .getParams();
    }
}
