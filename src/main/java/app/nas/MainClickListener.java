/*
 * Maps each action code to one click behavior on MainActivity. Most codes first pass beginBusy and
 * only then queue a BackgroundTask or ServerToggleTask on the activity's executor, so nothing is
 * queued when beginBusy refuses. The other codes act directly on the UI thread.
 */
package app.nas;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import info.syvolix.tvsmbmanager.MainActivity;
import info.syvolix.tvsmbmanager.R;

public final class MainClickListener implements View.OnClickListener {

    public final int action;

    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        switch (action) {
            case 0:
                // Checks the busy flag directly instead of calling beginBusy, so this click claims
                // nothing itself and simply does nothing while busy.
                if (!activity.busy) {
                    activity.startRefresh(0, false);
                }
                break;
            case 1:
                // Only a true result from beginBusy queues the task. The same gate guards actions
                // 3, 9 and 10 and the default branch.
                if (activity.beginBusy(R.string.tv_checking)) {
                    activity.executor.execute(new BackgroundTask(activity, 1));
                }
                break;
            case 2:
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(24, 8, 24, 8);
                EditText etUser = activity.createEditText(activity.getString(R.string.tv_nas_password));
                EditText etPass = activity.createEditText(activity.getString(R.string.tv_nas_username));
                etPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                layout.addView(etUser);
                layout.addView(etPass);
                // The positive button gets a null listener here. ConnectDialogListener replaces
                // its click handler once the dialog is shown, so pressing Retry runs
                // LoginClickListener instead of closing the dialog by itself.
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.tv_nas_reconnect_title)
                        .setView(layout)
                        .setNegativeButton(R.string.tv_cancel, null)
                        .setPositiveButton(R.string.tv_retry, null)
                        .create();
                dialog.setOnShowListener(new ConnectDialogListener(activity, dialog, etPass, etUser));
                dialog.show();
                break;
            case 3:
                if (activity.beginBusy(R.string.tv_saving)) {
                    activity.executor.execute(new BackgroundTask(activity, 2));
                }
                break;
            case 4:
                // Removal waits for confirmation: ConnectionDialogListener kind 0 handles the
                // positive choice, and Cancel only closes the dialog.
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.tv_remove_nas_title)
                        .setMessage(R.string.tv_remove_nas_message)
                        .setNegativeButton(R.string.tv_cancel, null)
                        .setPositiveButton(R.string.tv_remove_nas, new ConnectionDialogListener(activity, 0))
                        .show();
                break;
            case 5:
                // Unlike the other background actions, this one is not gated by beginBusy. The
                // error screen is shown, with false passed, before BackgroundTask kind 0 is
                // queued.
                activity.showErrorScreen(activity.getString(R.string.tv_push_in_progress), false);
                activity.executor.execute(new BackgroundTask(activity, 0));
                break;
            case 6:
                // Opens the system page for granting all-files access, targeted at this app
                // through a "package:" URI.
                Intent intent = new Intent(
                        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(intent);
                break;
            case 7:
                activity.showProfileDialog();
                break;
            case 8:
                // Volumes are refreshed before shares, and both calls run directly on the UI
                // thread.
                activity.refreshVolumes();
                activity.refreshShares();
                break;
            case 9:
                if (activity.beginBusy(R.string.tv_accepting)) {
                    activity.executor.execute(new ServerToggleTask(activity, true));
                }
                break;
            case 10:
                if (activity.beginBusy(R.string.tv_stopping)) {
                    activity.executor.execute(new ServerToggleTask(activity, false));
                }
                break;
            // Any code outside 0 to 10 lands here and starts BackgroundTask kind 3.
            default:
                if (activity.beginBusy(R.string.tv_discovering)) {
                    activity.executor.execute(new BackgroundTask(activity, 3));
                }
                break;
        }
    }
}
