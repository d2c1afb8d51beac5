/*
 * Runs on the UI thread to close a working dialog and report a background result on the main
 * screen. Mode 0 follows a successful NAS verification: it refreshes the profile list and opens a
 * summary dialog of the root shares. Any other mode handles a pairing response to a credentials
 * request. It either updates the connected name and status or shows the described failure, then
 * ends the busy state.
 */
package app.nas;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import info.syvolix.tvsmbmanager.MainActivity;
import info.syvolix.tvsmbmanager.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public final class ResultDialogTask2 implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final Object payload;
    public final Serializable extra;

    public ResultDialogTask2(MainActivity activity, AlertDialog dialog, Object payload, Serializable extra, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.dialog = dialog;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void run() {
        Serializable extra = this.extra;
        Object payload = this.payload;
        Dialog dialog = this.dialog;
        MainActivity mainActivity = this.activity;
        switch (mode) {
            case 0:
                dialog.dismiss();
                mainActivity.loadProfiles();
                NasProfile nasProfile = (NasProfile) payload;
                String string = mainActivity.getString(R.string.nas_verify_success, nasProfile.buildSmbUrl());
                // Example: shares media and backup give the success line, a blank line, then media
                // and backup each followed by a newline; an empty list gives the empty notice
                // instead.
                StringBuilder sb = new StringBuilder(string);
                sb.append("\n\n");
                ArrayList<String> shares = (ArrayList) extra;
                if (shares.isEmpty()) {
                    sb.append(mainActivity.getString(R.string.nas_verify_empty));
                } else {
                    Iterator<String> it = shares.iterator();
                    while (it.hasNext()) {
                        String next = it.next();
                        sb.append(next);
                        sb.append('\n');
                    }
                }
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);
                String title = nasProfile.name;
                // A profile with an empty name falls back to the title NAS.
                if (title.isEmpty()) title = "NAS";
                AlertDialog.Builder builder = dialogBuilder.setTitle(title).setMessage(sb.toString()).setPositiveButton(R.string.close, null);
                builder.show();
                return;
            default:
                dialog.dismiss();
                ProviderResponse providerResponse = (ProviderResponse) payload;
                if (providerResponse.ok) {
                    String typedName = (String) extra;
                    Bundle bundle = providerResponse.extras;
                    // The username reported back in the response extras wins; the name typed in
                    // the dialog is used only when the extras lack it.
                    String defaultValue = bundle.getString("username", typedName);
                    mainActivity.serverName = defaultValue;
                    mainActivity.statusText.setText(mainActivity.getString(R.string.connected_format, defaultValue));
                    mainActivity.showMessage(mainActivity.getString(R.string.connected_format, mainActivity.serverName));
                    mainActivity.startRefresh(0, true);
                } else {
                    mainActivity.showMessage(mainActivity.describeServer(providerResponse));
                }
                // Reached on success and failure alike, so the busy state begun by the login click
                // is released here in both cases.
                mainActivity.endBusy();
                return;
        }
    }
}
