package app.nas;

import android.app.AlertDialog;
import android.widget.Button;

import info.syvolix.tvsmbmanager.MainActivity;
import info.syvolix.tvsmbmanager.R;

import java.util.ArrayList;

// Verifies and stores a NAS profile, or reports why that failed.
public final class ServerSaveTask implements Runnable {
    // Selects whether this instance verifies a NAS target or reports failure.
    public final int mode;

    // Activity used to start the next stage or show a message.
    public final MainActivity activity;

    // Profile to verify, or the exception to report.
    public final Object payload;

    // Dialog that started the save.
    public final AlertDialog dialog;

    // Creates a save/verify task or an error reporter depending on mode.
    public ServerSaveTask(MainActivity activity, NasProfile profile, AlertDialog dialog) {
        this.mode = 0;
        this.activity = activity;
        this.payload = profile;
        this.dialog = dialog;
    }

    public ServerSaveTask(MainActivity activity, AlertDialog dialog, Exception exception) {
        this.mode = 1;
        this.activity = activity;
        this.dialog = dialog;
        this.payload = exception;
    }

    // Verifies the NAS target and reports the result to the UI.
    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MainActivity mainActivity = activity;
                NasProfile nasProfile = (NasProfile) payload;
                AlertDialog alertDialog = dialog;
                try {
                    // Listing the root shares is the verification: if it throws, nothing is saved
                    // and the error goes to mode 1 on the UI thread.
                    ArrayList<String> shares = SmbUtils.listRoot(nasProfile);
                    ProfileStore profileStore = new ProfileStore(mainActivity);
                    synchronized (profileStore) {
                        ArrayList<NasProfile> profiles = profileStore.loadProfiles();
                        // The profile is appended, not merged, so saving the same server twice
                        // stores two entries.
                        profiles.add(nasProfile);
                        profileStore.saveProfiles(profiles);
                    }
                    // On success the dialog is closed and the shares found are listed.
                    ResultDialogTask2 task2 = new ResultDialogTask2(mainActivity, alertDialog, nasProfile, shares, 0);
                    mainActivity.runOnUiThread(task2);
                } catch (Exception e) {
                    ServerSaveTask saveTask = new ServerSaveTask(mainActivity, alertDialog, e);
                    mainActivity.runOnUiThread(saveTask);
                }
                return;
            default:
                MainActivity mainActivity2 = activity;
                AlertDialog alertDialog2 = dialog;
                // Mode 1 keeps the dialog open and re-enables the positive button, relabelled
                // Save, so the user can retry.
                Button positiveButton = alertDialog2.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setEnabled(true);
                positiveButton.setText(R.string.save);
                Exception exception = (Exception) payload;
                // The message gets the exception's simple class name and its message, e.g.
                // "IOException" and its text; the message may be null.
                mainActivity2.showMessage(mainActivity2.getString(R.string.credential_store_failed, exception.getClass().getSimpleName(), exception.getMessage()));
                return;
        }
    }
}
