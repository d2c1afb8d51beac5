/*
 * Validates the NAS dialog's fields when its positive button is tapped and, if they pass, starts
 * the save off the UI thread. It builds a NasProfile from the views, disables and relabels the
 * positive button, and hands the profile and the still-open dialog to a ServerSaveTask run on the
 * activity's executor.
 */
package app.nas;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import info.syvolix.tvsmbmanager.MainActivity;
import info.syvolix.tvsmbmanager.R;

public final class SaveClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText hostField;
    public final EditText pathField;
    public final EditText nameField;
    public final Spinner protocolSpinner;
    public final CheckBox guestCheckBox;
    public final EditText domainField;
    public final EditText userField;
    public final EditText passwordField;
    public final AlertDialog dialog;

    public SaveClickListener(
            AlertDialog dialog,
            CheckBox guestCheckBox,
            EditText hostField,
            EditText pathField,
            EditText nameField,
            EditText domainField,
            EditText userField,
            EditText passwordField,
            Spinner protocolSpinner,
            MainActivity activity
    ) {
        this.activity = activity;
        this.hostField = hostField;
        this.pathField = pathField;
        this.nameField = nameField;
        this.protocolSpinner = protocolSpinner;
        this.guestCheckBox = guestCheckBox;
        this.domainField = domainField;
        this.userField = userField;
        this.passwordField = passwordField;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        MainActivity main = this.activity;

        // Host and share are checked after trimming, so whitespace alone counts as empty. On
        // failure the dialog stays open.
        if (hostField.getText().toString().trim().isEmpty() || pathField.getText().toString().trim().isEmpty())
            main.showMessage(main.getString(R.string.server_name_host_required));
        else {
            // Only host and share are required; an empty name is accepted.
            NasProfile item = new NasProfile(
                    nameField.getText().toString().trim(),
                    hostField.getText().toString().trim(),
                    pathField.getText().toString().trim(),
                    protocolSpinner.getSelectedItem().toString(),
                    guestCheckBox.isChecked(),
                    domainField.getText().toString(),
                    userField.getText().toString(),
                    passwordField.getText().toString()
            );
            AlertDialog dialog = this.dialog;
            // Disabling the button before queuing keeps a second tap from queuing a duplicate save
            // while the first is pending.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.common_processing);
            ServerSaveTask saveTask = new ServerSaveTask(main, item, dialog);
            main.executor.execute(saveTask);

        }
    }
}
