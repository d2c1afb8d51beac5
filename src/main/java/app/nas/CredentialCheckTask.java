/*
 * Asks PairingClient for "credentials.status". While retry is set and the provider answers
 * without the configured flag, it sleeps and starts another refresh with the next attempt number.
 * Otherwise it passes the response to StatusUpdater on the UI thread.
 */
package app.nas;

import info.syvolix.tvsmbmanager.MainActivity;

public final class CredentialCheckTask implements Runnable {

    public final MainActivity activity;

    public final boolean retry;

    public final int attempt;

    public CredentialCheckTask(MainActivity activity, boolean retry, int attempt) {
        this.activity = activity;
        this.retry = retry;
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        ProviderResponse statusResp = PairingClient.requestAccess(activity, "credentials.status", true, null);
        boolean configured = statusResp.ok
                && statusResp.extras.getBoolean("configured", false);
        // Retries with growing delays while the credentials are not yet configured.
        if (retry && statusResp.ok && !configured && attempt < 4) {
            try {
                // The delay doubles with each attempt: 300, 600, 1200 and 2400 ms for attempts 0
                // to 3. An interrupt ends the sleep early and restores the flag, and the retry
                // still happens.
                Thread.sleep(300L << attempt);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            activity.startRefresh(attempt + 1, true);
            return;
        }
        activity.runOnUiThread(new StatusUpdater(activity, statusResp, configured, 1));
    }
}
