/*
 * Runs once the reconnect dialog is shown and replaces the positive button's click handler with a
 * LoginClickListener that gets the same dialog and both fields. Because the button's own handler
 * is replaced, pressing it no longer dismisses the dialog automatically.
 */
package app.nas;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import info.syvolix.tvsmbmanager.MainActivity;

public final class ConnectDialogListener implements DialogInterface.OnShowListener {

    public final MainActivity activity;

    public final AlertDialog dialog;

    public final EditText passwordField;

    public final EditText userField;

    public ConnectDialogListener(MainActivity activity, AlertDialog dialog, EditText passwordField, EditText userField) {
        this.activity = activity;
        this.dialog = dialog;
        this.passwordField = passwordField;
        this.userField = userField;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        MainActivity activity = this.activity;
        Button confirmBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        confirmBtn.setOnClickListener(new LoginClickListener(activity, dialog, passwordField, userField));
    }
}
