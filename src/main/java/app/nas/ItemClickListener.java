/*
 * Handles a tap on a row built for the main screen or the NAS browser, with kind picking the
 * action and data holding the row's object. Kind 0 reloads the stored profiles, finds the tapped
 * NasProfile by SMB URL and opens NasBrowserActivity with its list index. Kind 1 copies a UNC
 * string to the clipboard. Any other kind either enters a directory or builds a view intent for a
 * file's stream URI and offers a chooser of players, whose choice is handled by OpenWithListener.
 */
package app.nas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import info.syvolix.tvsmbmanager.CacheFileProvider;
import info.syvolix.tvsmbmanager.MainActivity;
import info.syvolix.tvsmbmanager.NasBrowserActivity;
import info.syvolix.tvsmbmanager.R;

import java.util.ArrayList;
import java.util.HashSet;

public final class ItemClickListener implements View.OnClickListener {
    public final int kind;
    public final Activity activity;
    /**
     * Its runtime type must match kind: NasProfile for 0, String for 1, SmbEntry otherwise; a
     * mismatch fails the cast in onClick.
     */
    public final Object data;

    public ItemClickListener(Activity activity, Object data, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.data = data;
    }

    @Override
    public final void onClick(View view) {
        Object data = this.data;
        Activity host = this.activity;
        switch (kind) {
            case 0: {
                MainActivity main = (MainActivity) host;
                ArrayList<NasProfile> profiles;
                try {
                    // Profiles are reread from storage, so the index passed on refers to the
                    // stored order at the moment of the tap.
                    profiles = new ProfileStore(main).loadProfiles();
                } catch (ProfileDecryptException failure) {
                    // If the store cannot be decrypted, the activity reloads its profile list and
                    // nothing is opened.
                    main.loadProfiles();
                    return;
                }
                // Locate the clicked profile in the stored list by its URL
                int index = -1;
                for (int i = 0; i < profiles.size(); i++) {
                    // Matching compares buildSmbUrl results only, so when two stored profiles
                    // share a URL the first in stored order wins.
                    if (profiles.get(i).buildSmbUrl().equals(((NasProfile) data).buildSmbUrl())) {
                        index = i;
                        break;
                    }
                }
                if (index < 0) {
                    main.showMessage(main.getString(R.string.main_profile_missing));
                } else {
                    Intent intent = new Intent(main, NasBrowserActivity.class);
                    // Only the list index travels in the intent, not the profile object.
                    intent.putExtra("profile", index);
                    main.startActivity(intent);
                }
                break;
            }

            case 1: {
                MainActivity main = (MainActivity) host;
                String unc = (String) data;
                ClipboardManager clipboard = main.getSystemService(ClipboardManager.class);
                clipboard.setPrimaryClip(ClipData.newPlainText("UNC", unc));
                main.showMessage(main.getString(R.string.main_unc_copied, unc));
                break;
            }

            default: {
                NasBrowserActivity browser = (NasBrowserActivity) host;
                SmbEntry entry = (SmbEntry) data;
                if (entry.directory) {
                    // The entry's full path replaces currentPath and the listing is reloaded; no
                    // previous path is kept here.
                    browser.currentPath = entry.path;
                    browser.loadListing();
                } else {
                    Uri uri = CacheFileProvider.streamUri(browser.profile, entry);
                    String type = browser.getContentResolver().getType(uri);
                    Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The read-grant flag covers the data URI, and attaching the same URI as
                    // ClipData lets that grant carry to the chosen activity.
                    intent.setClipData(ClipData.newRawUri(entry.name, uri));
                    PackageManager packageManager = browser.getPackageManager();
                    ArrayList<ResolvedApp> choices = new ArrayList<>();
                    // Keyed by flattened component name, so a player listed in PLAYER_COMPONENTS
                    // and also found by the query appears once, with the label from the first
                    // loop.
                    HashSet<String> seen = new HashSet<>();
                    // Preferred players first, then every other handler of the stream
                    for (ComponentName component : NasBrowserActivity.PLAYER_COMPONENTS) {
                        try {
                            // Each preferred component is looked up directly and kept only if
                            // installed, enabled and exported; its intent filters are not checked
                            // here.
                            ActivityInfo info = packageManager.getActivityInfo(component, 0);
                            if (info.enabled && info.exported) {
                                String label = String.valueOf(info.loadLabel(packageManager));
                                if (seen.add(component.flattenToString())) {
                                    choices.add(new ResolvedApp(component, label));
                                }
                            }
                        } catch (PackageManager.NameNotFoundException ignored) {
                            // player not installed
                        }
                    }
                    // MATCH_DEFAULT_ONLY limits results to activities that accept the DEFAULT
                    // category, which startActivity needs for an implicit intent.
                    for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(intent,
                            PackageManager.MATCH_DEFAULT_ONLY)) {
                        ActivityInfo info = resolveInfo.activityInfo;
                        // This package is dropped only from the query results. If it is in
                        // PLAYER_COMPONENTS, it still appears through the loop above.
                        if (info != null && !"com.mxtech.videoplayer.pro".equals(info.packageName)
                                && info.enabled && info.exported) {
                            ComponentName component = new ComponentName(info.packageName, info.name);
                            String label = String.valueOf(resolveInfo.loadLabel(packageManager));
                            if (seen.add(component.flattenToString())) {
                                choices.add(new ResolvedApp(component, label));
                            }
                        }
                    }
                    // With no candidate at all, a plain notice is shown and nothing is launched.
                    if (choices.isEmpty()) {
                        new AlertDialog.Builder(browser)
                                .setTitle(R.string.browser_no_player_title)
                                .setMessage(R.string.browser_no_player_message)
                                .setPositiveButton(R.string.browser_no_player_ok, null)
                                .show();
                    } else {
                        // labels is parallel to choices, so the index picked in the list dialog
                        // maps to the same ResolvedApp inside OpenWithListener.
                        String[] labels = new String[choices.size()];
                        for (int i = 0; i < choices.size(); i++) {
                            labels[i] = choices.get(i).label;
                        }
                        new AlertDialog.Builder(browser)
                                .setTitle(R.string.browser_choose_player)
                                .setItems(labels, new OpenWithListener(browser, choices, intent, uri))
                                .show();
                    }
                }
            }
        }

    }
}
