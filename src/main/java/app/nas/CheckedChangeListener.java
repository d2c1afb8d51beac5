package app.nas;

import android.widget.CompoundButton;
import android.widget.EditText;

/**
 * Locks the name, host and path fields while the box is checked.
 */
public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final EditText nameField;
    public final EditText hostField;
    public final EditText pathField;

    public CheckedChangeListener(EditText nameField, EditText hostField, EditText pathField) {
        this.nameField = nameField;
        this.hostField = hostField;
        this.pathField = pathField;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        // The fields are editable only while the box is unchecked
        boolean enabled = !checked;
        nameField.setEnabled(enabled);
        hostField.setEnabled(enabled);
        pathField.setEnabled(enabled);
    }
}
