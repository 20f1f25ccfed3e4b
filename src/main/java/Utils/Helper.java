/*
 * Static helpers for reading, hinting and validating EditText fields, filling a spinner from
 * strings, and checking whether the device has a phone line.
 */
package Utils;

import Validators.IValidator;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

public class Helper {
    public static String getText(EditText edittext){
        return edittext.getText().toString();
    }

    public static void setHintText(EditText edittext, String hint){
        // The hint is parsed as HTML inside a font tag, so any markup characters in it are
        // interpreted rather than shown.
        edittext.setHint(Html.fromHtml("<font face='SANS_SERIF'>" + hint + "</font>"));
    }

    /**
     * Returns true when invalid, after focusing the field and showing the error; valid input
     * leaves the field and any earlier error untouched.
     */
    public static boolean setErrorIfInvalid(EditText edittext, String errorMessage, IValidator validator){
        boolean isInvalid = false;
        if(validator.isInvalid(getText(edittext))){
            edittext.requestFocusFromTouch();
            edittext.requestFocus();
            edittext.setError(errorMessage);
            isInvalid = true;
        }

        return isInvalid;
    }

    /**
     * The view must be a Spinner, otherwise the cast below throws ClassCastException.
     */
    public static void populateSpinner(List<String> items, Activity activity, View spinner) {
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, items);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ((Spinner)spinner).setAdapter(dataAdapter);
    }

    public static boolean isTelephonySupported(Activity activity){
        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // True only when the device has a phone radio and reports a line number, since
        // getLine1Number can return null when the number is unknown.
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE
                && telephonyManager.getLine1Number() != null;
    }
}
