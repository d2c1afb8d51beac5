package app.nas;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import info.syvolix.tvsmbmanager.MainActivity;
import info.syvolix.tvsmbmanager.R;

/**
 * Validates the server dialog and starts the save without closing the dialog.
 */
public final class SaveClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText nameField;
    public final EditText hostField;
    public final EditText pathField;
    public final Spinner protocolSpinner;
    public final CheckBox saveCheckBox;
    public final EditText userField;
    public final EditText passwordField;
    public final EditText domainField;
    public final AlertDialog dialog;

    public SaveClickListener(
            AlertDialog dialog,
            CheckBox saveCheckBox,
            EditText nameField,
            EditText hostField,
            EditText pathField,
            EditText userField,
            EditText passwordField,
            EditText domainField,
            Spinner protocolSpinner,
            MainActivity activity
    ) {
        this.activity = activity;
        this.nameField = nameField;
        this.hostField = hostField;
        this.pathField = pathField;
        this.protocolSpinner = protocolSpinner;
        this.saveCheckBox = saveCheckBox;
        this.userField = userField;
        this.passwordField = passwordField;
        this.domainField = domainField;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        MainActivity main = this.activity;

        // Name and host are checked after trimming, so whitespace alone counts as empty. On
        // failure the dialog stays open.
        if (nameField.getText().toString().trim().isEmpty() || hostField.getText().toString().trim().isEmpty())
            main.showMessage(main.getString(R.string.server_name_host_required));
        else {
            // Argument order is path, name, host, protocol, save flag, user, password, domain.
            // This differs from the field order in this class.
            NasProfile item = new NasProfile(
                    pathField.getText().toString().trim(),
                    nameField.getText().toString().trim(),
                    hostField.getText().toString().trim(),
                    protocolSpinner.getSelectedItem().toString(),
                    saveCheckBox.isChecked(),
                    userField.getText().toString(),
                    passwordField.getText().toString(),
                    domainField.getText().toString()
            );
            AlertDialog dialog = this.dialog;
            // Disabling the button stops a second submit while ServerSaveTask runs on the
            // executor. The task receives the dialog.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.common_processing);
            ServerSaveTask saveTask = new ServerSaveTask(main, item, dialog);
            main.executor.execute(saveTask);

        }
    }
}
