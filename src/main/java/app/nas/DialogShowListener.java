/*
 * Connects a NAS profile dialog to its save handler once the dialog is on screen. The constructor
 * stores the dialog, its input views and the activity. onShow then builds a SaveClickListener from
 * those same references and attaches it to the positive button, which replaces the default
 * close-on-click behaviour.
 */
package app.nas;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import info.syvolix.tvsmbmanager.MainActivity;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText hostField;
    public final EditText pathField;
    public final EditText nameField;
    public final Spinner protocolSpinner;
    public final CheckBox guestCheckBox;
    public final EditText domainField;
    public final EditText userField;
    public final EditText passwordField;

    /**
     * Parameter order differs from field order but matches SaveClickListener's constructor, and
     * onShow passes the values in that same sequence.
     */
    public DialogShowListener(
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
        this.dialog = dialog;
        this.hostField = hostField;
        this.pathField = pathField;
        this.nameField = nameField;
        this.protocolSpinner = protocolSpinner;
        this.guestCheckBox = guestCheckBox;
        this.domainField = domainField;
        this.userField = userField;
        this.passwordField = passwordField;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {

        MainActivity main = this.activity;
        // The dialog used is the one given to the constructor; the DialogInterface passed to
        // onShow is not read.
        AlertDialog dialog = this.dialog;

        // The stock positive button always closes the dialog. Taking over its click keeps the
        // dialog open so a failed check leaves the input in place. Buttons only exist after show,
        // which is why this runs here.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new SaveClickListener(
                        dialog,
                        guestCheckBox,
                        hostField,
                        pathField,
                        nameField,
                        domainField,
                        userField,
                        passwordField,
                        protocolSpinner,
                        main
                )
        );
    }
}
