package app.nas;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import info.syvolix.tvsmbmanager.MainActivity;
import info.syvolix.tvsmbmanager.NasBrowserActivity;
import info.syvolix.tvsmbmanager.R;

import java.util.ArrayList;

// Click listener shared by confirmation dialogs of both activities.
public final class NasDialogListener implements DialogInterface.OnClickListener {
    // Selects the operation executed by the common dialog listener.
    public final int mode;

    // Activity receiving the callback from the selected dialog button.
    public final Activity owner;

    // Additional input object used by the selected operation.
    public final Object target;

    // Creates a listener bound to the activity and target object.
    public NasDialogListener(Activity owner, Object target, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.target = target;
    }

    // Dispatches the confirmation action for the active dialog.
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        Object target = this.target;
        switch (mode) {
            case 0:
                {
                    // Mode 0 deletes the stored profile whose SMB URL equals the target's.
                    MainActivity mainActivity = (MainActivity) owner;
                    NasProfile profile = (NasProfile) target;
                    try {
                        ProfileStore store = new ProfileStore(mainActivity);
                        ArrayList<NasProfile> profiles = store.loadProfiles();
                        // Only the first match is kept; -1 means no match, and then the file is
                        // not rewritten.
                        int idx = -1;
                        for (int index = 0; index < profiles.size(); index++) {
                            if (profiles.get(index).buildSmbUrl().equals(profile.buildSmbUrl())) { idx = index; break; }
                        }
                        ProfileStore lockedStore = new ProfileStore(mainActivity);
                        synchronized (lockedStore) {
                            ArrayList<NasProfile> list = lockedStore.loadProfiles();
                            // The bounds check stops a shorter reloaded list from throwing on
                            // remove.
                            if (idx >= 0 && idx < list.size()) { list.remove(idx); lockedStore.saveProfiles(list); }
                        }
                        mainActivity.loadProfiles();
                    } catch (Exception exception) {
                        // Load and save errors alike are shown through the load_error text.
                        mainActivity.showMessage(mainActivity.getString(R.string.load_error, exception.getMessage()));
                    }
                    return;
                }
            // Runs the confirmed action on the selected entry.
            case 1:
                NasBrowserActivity nasBrowserActivity2 = (NasBrowserActivity) owner;
                // The SmbEntry is handed to NasUiTask mode 1 on the browser's executor.
                NasUiTask nasUiTask = new NasUiTask(nasBrowserActivity2, (SmbEntry) target, 1);
                nasBrowserActivity2.executor.execute(nasUiTask);
                return;
            // Runs the action with the name entered in the dialog, "/" removed.
            default:
                NasBrowserActivity nasBrowserActivity = (NasBrowserActivity) owner;
                // Slashes are stripped so the name holds no path separator, e.g. " a/b " becomes
                // "ab"; a name that ends up empty is dropped without a message.
                String name = ((EditText) target).getText().toString().trim().replace("/", "");
                if (name.isEmpty()) return;
                NasUiTask nasUiTask2 = new NasUiTask(nasBrowserActivity, name, 2);
                nasBrowserActivity.executor.execute(nasUiTask2);
                return;
        }
    }
}
