/*
 * Runs on the UI thread to present a server response on the main screen. Mode 0 reports the result
 * of a guest-access change as a message and ends the busy state. Any other mode rewrites the
 * status text and, once the server is connected, syncs the guest checkbox and refreshes the
 * shares.
 */
package app.nas;

import android.os.Bundle;

import info.syvolix.tvsmbmanager.MainActivity;
import info.syvolix.tvsmbmanager.R;

// Posts the result of a server request to the main screen.
public final class StatusUpdater implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final ProviderResponse result;
    public final boolean success;

    public StatusUpdater(MainActivity activity, ProviderResponse result, boolean success, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.result = result;
        this.success = success;
    }

    @Override
    public final void run() {
        boolean connected = success;
        ProviderResponse externalResult = result;
        MainActivity mainActivity = activity;
        switch (mode) {
            // Shows the outcome of a request as a message.
            case 0:
                String message;
                if (externalResult.ok) {
                    // For a response that succeeded, the success flag chooses between the applied
                    // and failed texts, and any non-empty result text from the server is added on
                    // a new line.
                    message = connected ? mainActivity.getString(R.string.guest_applied) : mainActivity.getString(R.string.guest_apply_failed);
                    String serverResult = externalResult.result;
                    if (!serverResult.isEmpty()) message = message + "\n" + serverResult;
                } else {
                    message = mainActivity.describeServer(externalResult);
                }
                mainActivity.showMessage(message);
                mainActivity.endBusy();
                return;
            // Applies the server status to the main screen.
            default:
                Bundle bundle;
                // A failed response or a server that is still starting only sets the status text
                // and returns early, so shares are not refreshed.
                if (!externalResult.ok) {
                    mainActivity.statusText.setText(mainActivity.describeServer(externalResult));
                    return;
                }
                if (!connected) {
                    mainActivity.statusText.setText(R.string.server_starting);
                    return;
                }
                bundle = externalResult.extras;
                // Missing extras fall back to defaults: signing mode mandatory and guest access
                // off.
                String userName = mainActivity.serverName = bundle.getString("username", "EXAMPLECORP");
                boolean guestEnabled = bundle.getBoolean("guestEnabled", false);
                String status = mainActivity.getString(R.string.status_templ, userName, bundle.getString("signingMode", "mandatory"), mainActivity.getString(guestEnabled ? R.string.enabled : R.string.disabled))
                        + "\n" + mainActivity.describeRuntimeState(bundle);
                mainActivity.statusText.setText(status);
                // The pending flag is true only while the checkbox is being set from server state
                // here.
                mainActivity.pending = true;
                mainActivity.checkBox.setChecked(guestEnabled);
                mainActivity.pending = false;
                mainActivity.refreshShares();
                return;
        }
    }
}
