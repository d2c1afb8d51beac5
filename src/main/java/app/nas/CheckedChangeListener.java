package app.nas;

import android.widget.CompoundButton;
import android.widget.EditText;

/**
 * Locks the domain, user and password fields while the box is checked.
 */
public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final EditText domainField;
    public final EditText userField;
    public final EditText passwordField;

    public CheckedChangeListener(EditText domainField, EditText userField, EditText passwordField) {
        this.domainField = domainField;
        this.userField = userField;
        this.passwordField = passwordField;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        // The fields are editable only while the box is unchecked
        boolean enabled = !checked;
        domainField.setEnabled(enabled);
        userField.setEnabled(enabled);
        passwordField.setEnabled(enabled);
    }
}
