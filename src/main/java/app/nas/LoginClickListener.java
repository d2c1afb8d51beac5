package app.nas;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import info.syvolix.tvsmbmanager.MainActivity;
import info.syvolix.tvsmbmanager.R;

import java.nio.charset.StandardCharsets;

// Saves the credentials entered in the login dialog.
public final class LoginClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText passwordField;
    public final EditText usernameField;
    public LoginClickListener(MainActivity activity, AlertDialog dialog, EditText passwordField, EditText usernameField) {
        this.activity = activity;
        this.dialog = dialog;
        this.passwordField = passwordField;
        this.usernameField = usernameField;
    }

    // Moves encoded password bytes to a background save operation.
    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        // When beginBusy refuses, the click does nothing and the dialog stays editable.
        if (!mainActivity.beginBusy(R.string.working)) return;
        AlertDialog alertDialog = this.dialog;
        // The dialog is locked so it cannot be closed or resubmitted while the save runs.
        alertDialog.setCancelable(false);
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
        String password = this.passwordField.getText().toString();
        // The password travels as bytes so the task can zero them after use; the username is
        // trimmed, the password is not.
        byte[] bytes = password.getBytes(StandardCharsets.UTF_8);
        String username = this.usernameField.getText().toString().trim();
        Bundle bundle = new Bundle();
        bundle.putString("username", username);
        bundle.putByteArray("password", bytes);

        // Save the credentials on the executor.
        Runnable runnable = new CredentialSaveTask(mainActivity, bundle, bytes, alertDialog, username);
        mainActivity.executor.execute(runnable);
    }
}
