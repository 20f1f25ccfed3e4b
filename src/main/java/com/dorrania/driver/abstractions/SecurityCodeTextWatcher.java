/*
 * Watches three PIN fields for a journey and checks the joined code once all of them hold text. A
 * matching PIN marks the screen switch as user-controlled, logs it, opens ActiveJourney and
 * finishes the current screen. A wrong PIN clears all three fields and shows an error box. While
 * any field is empty, focus moves to the field given at construction.
 */
package com.dorrania.driver.abstractions;

import Abstractions.GlobalCache;
import Abstractions.NeutralMessageBox;

import Utils.Helper;
import Utils.LoggingUtility;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.dorrania.driver.R;
import com.dorrania.driver.activity.ActiveJourney;
import com.dorrania.driver.impl.DriverAbstractActivity;

public class SecurityCodeTextWatcher implements TextWatcher {
    private DriverAbstractActivity activity;
    private EditText nextEditText;
    public SecurityCodeTextWatcher(Activity activity, EditText nextEditText){
        // The cast throws ClassCastException unless the activity is a DriverAbstractActivity,
        // which supplies the flag setter used below.
        this.activity = (DriverAbstractActivity) activity;
        this.nextEditText = nextEditText;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // All three fields are looked up on every change, so the check does not depend on which
        // field this watcher is attached to.
        final EditText code_1 = (EditText) activity.findViewById(R.id.et_code_1);
        final EditText code_2 = (EditText) activity.findViewById(R.id.et_code_2);
        final EditText code_3 = (EditText) activity.findViewById(R.id.et_code_3);

        if ((code_1.length() > 0 && code_2.length() > 0 && code_3.length() > 0)) {
            // Fields are joined in order, so "4", "7" and "2" give "472" to compare with the
            // cached journey's pin.
            final String verificationCode = Helper.getText(code_1)
                    .concat(Helper.getText(code_2))
                    .concat(Helper.getText(code_3));

            if (verificationCode.equals(GlobalCache.getJourney().pin)) {
                // The flag is set before finish() so that it is already in place when the activity
                // is destroyed.
                activity.setStartNewActivityAsUserControlledFlow();

                LoggingUtility.Log("Starting Journey", 0, activity);
                activity.startActivity(new Intent(activity, ActiveJourney.class));
                activity.finish();
            } else {
                code_1.setText("");
                code_2.setText("");
                code_3.setText("");

                new NeutralMessageBox().show(activity, activity.getString(R.string.pin_error_title), activity.getString(R.string.pin_error_message));
            }

        }
        else{
            // This also runs after a deletion leaves a field empty, not only while the code is
            // being typed.
            nextEditText.requestFocus();
        }
    }
}
