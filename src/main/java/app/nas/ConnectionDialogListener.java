/*
 * Handles a dialog button press for one of two activities, chosen by mode: mode 0 treats the owner
 * as the main screen and rebuilds its profile list, and any other mode closes the NAS browser. The
 * owner must be the activity type its mode expects, or the cast throws.
 */
package app.nas;

import android.app.Activity;
import android.content.DialogInterface;

import info.syvolix.tvsmbmanager.MainActivity;
import info.syvolix.tvsmbmanager.NasBrowserActivity;

public final class ConnectionDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Activity owner;
    public ConnectionDialogListener(Activity owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    // Executes the selected connection-flow action.
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        Activity ownerActivity = this.owner;
        switch (mode) {
            // Mode 0 archives profiles that cannot be read, reloads the list and reopens the
            // profile dialog; any failure shows the exception message instead.
            case 0:
                MainActivity mainActivity = (MainActivity) ownerActivity;
                try {
                    ProfileStore profileStore = new ProfileStore(mainActivity);
                    profileStore.archiveUnreadable();
                    mainActivity.loadProfiles();
                    mainActivity.showProfileDialog();
                    return;
                } catch (Exception ex) {
                    mainActivity.showMessage(ex.getMessage());
                    return;
                }
            default:
                NasBrowserActivity nasBrowserActivity = (NasBrowserActivity) ownerActivity;
                nasBrowserActivity.finish();
                return;
        }
    }
}
