/*
 * Shows a platform alert dialog with a title, a message and one OK neutral button, optionally
 * wired to a listener given at construction. With the no-argument constructor the listener stays
 * null, so OK only dismisses the dialog. Each show call builds a new dialog from the stored
 * listener.
 */
package Abstractions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/*
A custom Dialog Box for displaying a message with one neutral button
 */
public class NeutralMessageBox {
    private DialogInterface.OnClickListener neutralButtonAction;

    public NeutralMessageBox() {
    }

    public NeutralMessageBox(DialogInterface.OnClickListener neutralButtonAction) {
        this.neutralButtonAction = neutralButtonAction;
    }

    /**
     * The OK button closes the dialog, then calls the listener when one was given.
     */
    public void show(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder = builder.setTitle(title);
        builder = builder.setMessage(message);
        // Because the dialog is not cancelable, back or an outside tap cannot dismiss it; only the
        // OK button closes it.
        builder = builder.setCancelable(false);
        builder = builder.setNeutralButton(android.R.string.ok, neutralButtonAction);

        AlertDialog alert = builder.create();
        alert.show();
    }
}
