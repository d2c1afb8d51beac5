/*
 * Runs one provider request, chosen by kind, and posts the ProviderResponse back to the UI thread
 * with runOnUiThread. Kind 0 asks for "ui.main" and builds the main screen through
 * StatusUpdateTask kind 1. Kinds 1 and 2 ask for "credentials.reveal" or "credentials.rotate",
 * turn the returned password bytes into a String and hand it to ResultDialogTask. Any other kind
 * asks for "server.status" and reports through StatusUpdateTask kind 0.
 */
package app.nas;

import info.syvolix.tvsmbmanager.MainActivity;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class BackgroundTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public BackgroundTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity main;
        ProviderResponse authentication;

        switch (kind) {
            case 0:
                main = activity;
                // Only this kind resets the static PairingClient.authorizedUntil, and it does so
                // before the request.
                PairingClient.authorizedUntil = 0L;
                // The boolean argument is false only for "ui.main"; every other request in this
                // method passes true.
                authentication = PairingClient.requestAccess(main, "ui.main", false, null);
                main.runOnUiThread(new StatusUpdateTask(main, authentication, 1));
                break;

            case 1:
                main = activity;
                authentication = PairingClient.requestAccess(main, "credentials.reveal", true, null);
                ProviderResponse revealFinal = authentication;
                String passwordRevealed = "";
                // A missing "password" entry leaves the empty string, so the dialog still opens
                // with a blank value.
                final byte[] passwordBytes = revealFinal.extras.getByteArray("password");
                if (passwordBytes != null)
                    passwordRevealed = new String(passwordBytes, StandardCharsets.UTF_8);
                // The byte array is zero-filled once decoded; the String already holds its own
                // copy of the text.
                if (passwordBytes != null) Arrays.fill(passwordBytes, (byte) 0);
                // Kind 1 selects ResultDialogTask's default branch, which opens a dialog on
                // failure as well as on success.
                main.runOnUiThread(new ResultDialogTask(main, authentication, passwordRevealed, 1));
                break;

            case 2:
                main = activity;
                authentication = PairingClient.requestAccess(main, "credentials.rotate", true, null);
                ProviderResponse revealFinal2 = authentication;
                String passwordRotated = "";
                final byte[] bytes = revealFinal2.extras.getByteArray("password");
                if (bytes != null)
                    passwordRotated = new String(bytes, StandardCharsets.UTF_8);
                if (bytes != null) Arrays.fill(bytes, (byte) 0);

                // Kind 0 selects the branch that on failure only shows a message and ends the busy
                // state.
                main.runOnUiThread(new ResultDialogTask(main, authentication, passwordRotated, 0));
                break;

            default:
                main = activity;
                authentication = PairingClient.requestAccess(main, "server.status", true, null);
                main.runOnUiThread(new StatusUpdateTask(main, authentication, 0));
        }
    }
}
