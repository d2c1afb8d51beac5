/*
 * Runs off the UI thread to send entered credentials through a pairing request. It then wipes the
 * password bytes and the argument bundle and posts the outcome back to the UI thread as a
 * ResultDialogTask2 in mode 1, with the typed username as fallback.
 */
package app.nas;

import android.app.AlertDialog;
import android.os.Bundle;

import info.syvolix.tvsmbmanager.MainActivity;

import java.util.Arrays;

public final class CredentialSaveTask implements Runnable {
    public final MainActivity activity;
    public final Bundle args;
    public final byte[] password;
    public final AlertDialog dialog;
    public final String username;

    public CredentialSaveTask(MainActivity activity, Bundle args, byte[] password, AlertDialog dialog, String username) {
        this.activity = activity;
        this.args = args;
        this.password = password;
        this.dialog = dialog;
        this.username = username;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        ProviderResponse response = PairingClient.requestAccess(mainActivity, "credentials.set", true, args);
        // Zeroing happens only after the request returns, so the bytes stay intact while they are
        // sent.
        Arrays.fill(password, (byte) 0);
        args.clear();

        // The password buffer is wiped before the result is shown on the UI thread.
        mainActivity.runOnUiThread(new ResultDialogTask2(mainActivity, dialog, response, username, 1));
    }
}
