/*
 * Ends the main screen's busy state when a dialog is dismissed; both modes do the same, so the
 * mode value does not change the result.
 */
package app.nas;

import android.content.DialogInterface;

import info.syvolix.tvsmbmanager.MainActivity;

public final class RefreshOnDismissListener implements DialogInterface.OnDismissListener {
    public final int mode;
    public final MainActivity activity;
    public RefreshOnDismissListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        MainActivity mainActivity = activity;
        switch (mode) {
            case 0:
                mainActivity.endBusy();
                return;
            default:
                mainActivity.endBusy();
                return;
        }
    }
}
