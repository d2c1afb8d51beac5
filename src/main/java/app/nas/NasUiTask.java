/*
 * Carries one of several jobs chosen by kind, with data holding the job's input. Kind 0 sends
 * "guest.set" with a Bundle and posts StatusUpdateTask kind 2. Kinds 1 and 2 delete a remote entry
 * or create a directory, then post BrowserTask kind 0 to reload or ShowErrorTask on failure. Kind
 * 3 rebuilds the browser's rows from a list of SmbEntry and changes views directly, so it has to
 * run on the UI thread. Any other kind forwards to NasReconnectJob.runJob.
 */
package app.nas;

import android.app.job.JobParameters;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.widget.Button;

import info.syvolix.tvsmbmanager.MainActivity;
import info.syvolix.tvsmbmanager.NasBrowserActivity;
import info.syvolix.tvsmbmanager.NasReconnectJob;
import info.syvolix.tvsmbmanager.R;

import java.util.ArrayList;

public final class NasUiTask implements Runnable {
    public final int kind;
    public final ContextWrapper context;
    public final Object data;

    public NasUiTask(ContextWrapper context, Object data, int kind) {
        this.kind = kind;
        this.context = context;
        this.data = data;
    }

    @Override
    public final void run() {

        Object data = this.data;
        ContextWrapper context = this.context;
        switch (kind) {
            case 0:
                MainActivity main = (MainActivity) context;
                ProviderResponse response = PairingClient.requestAccess(main, "guest.set", true, (Bundle) data);
                main.runOnUiThread(new StatusUpdateTask(main, response, 2));
                break;
            case 1:
                SmbEntry entry = (SmbEntry) data;
                NasBrowserActivity browser = (NasBrowserActivity) context;
                try {
                    // Any exception from the delete routes to ShowErrorTask kind 1, and the
                    // listing is reloaded only on success.
                    SmbUtils.deleteRemote(browser.profile, entry.path);

                    browser.runOnUiThread(new BrowserTask(browser, 0));
                } catch (Exception failure) {

                    browser.runOnUiThread(new ShowErrorTask(browser, failure, 1));
                }
                break;
            case 2:
                String name = (String) data;
                NasBrowserActivity activity = (NasBrowserActivity) context;
                try {
                    // The name is appended straight to currentPath, so currentPath must end in
                    // "/"; for "media/" and "new" the request is for "media/new/".
                    SmbUtils.createDirectory(activity.profile, (activity.currentPath + name) + "/");
                    activity.runOnUiThread(new BrowserTask(activity, 0));
                } catch (Exception failure) {
                    activity.runOnUiThread(new ShowErrorTask(activity, failure, 0));
                }
                break;
            case 3:
                NasBrowserActivity instance = (NasBrowserActivity) context;
                instance.listContainer.removeAllViews();
                ArrayList<SmbEntry> entries = (ArrayList<SmbEntry>) data;
                // An empty list shows only the notice, since the loop below then adds nothing.
                if (entries.isEmpty())
                    instance.listContainer.addView(instance.createTextView(
                            instance.getString(R.string.browser_empty_notice),
                            18,
                            -6311741
                    ));
                for (SmbEntry item : entries) {
                    Button row = new Button(instance);
                    // Directories show no size. Files use integer division: under 1024 in bytes,
                    // under 1048576 in KB, else MB, so 5000 shows "4 KB" and 3145728 shows "3 MB".
                    row.setText((item.directory ? "📁  " : "▶  ") +
                            item.name +
                            (item.directory ? "" : "  •  " + (item.size < 1024 ? item.size + " B" : (item.size < 1048576 ? (item.size / 1024) + " KB" : (item.size / 1048576) + " MB"))));
                    // Kind 2 and kind 1 select the listeners' SmbEntry branches, for opening and
                    // deleting respectively.
                    row.setOnClickListener(new ItemClickListener(instance, item, 2));
                    row.setOnLongClickListener(new ItemLongClickListener(instance, item, 1));
                    instance.listContainer.addView(row);
                }
                break;
            default:
                // context and data must be the reconnect job and its JobParameters here, or the
                // casts fail.
                NasReconnectJob.runJob((NasReconnectJob) context, (JobParameters) data);
        }


    }
}
