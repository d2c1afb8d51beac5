/*
 * Sends "server.start" or "server.stop" according to start, then posts a StatusUpdater carrying
 * the response and that same flag to the UI thread.
 */
package app.nas;

import info.syvolix.tvsmbmanager.MainActivity;

public final class ServerToggleTask implements Runnable {
    public final MainActivity activity;
    public final boolean start;

    public ServerToggleTask(MainActivity activity, boolean start) {
        this.activity = activity;
        this.start = start;
    }

    @Override
    public final void run() {
        MainActivity main = activity;
        boolean start = this.start;
        ProviderResponse response = PairingClient.requestAccess(main, start ? "server.start" : "server.stop", true, null);
        main.runOnUiThread(new StatusUpdater(main, response, start, 0));
    }
}
