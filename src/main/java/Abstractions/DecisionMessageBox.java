/*
 * Shows a modal two-button alert on the given activity and wires each button to the caller's click
 * listener.
 */
package Abstractions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/*
A custom Dialog Box for displaying a decision box with two button
 */
public class DecisionMessageBox {
    private Activity activity;

    public DecisionMessageBox(Activity activity) {
        this.activity = activity;
    }

    public void show(CharSequence title, CharSequence message, CharSequence positiveButtonText, CharSequence negativeButtonText, DialogInterface.OnClickListener positiveButtonAction, DialogInterface.OnClickListener negativeButtonAction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder = builder.setTitle(title);
        builder = builder.setMessage(message);
        // Not cancelable, so a back press or a touch outside does not close it, and the user must
        // pick one of the two buttons.
        builder = builder.setCancelable(false);

        builder = builder.setPositiveButton(positiveButtonText, positiveButtonAction);
        builder = builder.setNegativeButton(negativeButtonText, negativeButtonAction);

        // The built dialog is shown at once, and show should be called on the UI thread.
        AlertDialog alert = builder.create();
        alert.show();
    }
}
