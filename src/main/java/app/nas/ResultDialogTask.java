/*
 * Shows the outcome of a credentials request on the UI thread, with message holding the password
 * text decoded by BackgroundTask. Kind 0 reports failure as a short message and ends the busy
 * state, or on success opens a dialog with server status, update note and password, updates
 * statusText and starts a refresh. Any other kind opens a dialog whatever the result, its title
 * and text depending on response.ok. Both dialogs attach RefreshOnDismissListener with the kind
 * number of their branch.
 */
package app.nas;

import android.app.AlertDialog;

import info.syvolix.tvsmbmanager.MainActivity;
import info.syvolix.tvsmbmanager.R;

public final class ResultDialogTask implements Runnable {
    public final int kind;

    public final MainActivity activity;
    public final ProviderResponse response;
    public final String message;

    public ResultDialogTask(MainActivity activity, ProviderResponse response, String message, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.response = response;
        this.message = message;
    }

    @Override
    public final void run() {
        String messageFinal = this.message;
        ProviderResponse result = this.response;
        MainActivity main = this.activity;
        switch (kind) {
            case 0:
                // Only this failure path calls endBusy directly.
                if (!result.ok) {
                    main.showMessage(main.describeServer(result));
                    main.endBusy();
                } else {
                    new AlertDialog.Builder(main)
                            .setTitle(R.string.common_success)
                            .setMessage(
                                    main.getString(R.string.server_status, main.serverName)
                                            + "\n\n"
                                            + main.getString(R.string.main_updated_message)
                                            + "\n\n"
                                            + messageFinal
                            )
                            .setPositiveButton(R.string.common_close, null)
                            .setOnDismissListener(new RefreshOnDismissListener(main, 0))
                            .show();
                    // The status line changes at once, without waiting for the dialog to be
                    // dismissed.
                    main.statusText.setText(main.getString(R.string.server_status, main.serverName));
                    main.startRefresh(0, true);
                }
                break;
            default:
                new AlertDialog.Builder(main)
                        .setTitle(result.ok ? R.string.common_success : R.string.connection_failed)
                        .setMessage(result.ok ? main.getString(R.string.main_updated_message) + "\n\n" + messageFinal : result.message)
                        .setPositiveButton(R.string.common_close, null)
                        .setOnDismissListener(new RefreshOnDismissListener(main, 1))
                        .show();
        }

    }
}
