/*
 * Starts the app's main screen and runs a one-time sweep of the "smb" cache folder that deletes
 * files older than the app's last update time. It then shows a waiting screen and hands further
 * setup to a BackgroundTask on a single-thread executor. The shared fields (containers, status
 * text, busy flag, busyViews) are filled and read by the helper classes it passes itself to.
 * beginBusy and endBusy bracket long work by disabling and re-enabling busyViews. Other helpers
 * render profile buttons, storage volume rows, share paths and error text.
 */
package info.syvolix.tvsmbmanager;

import app.nas.BackgroundTask;
import app.nas.CheckedChangeListener;
import app.nas.CredentialCheckTask;
import app.nas.DialogShowListener;
import app.nas.ItemClickListener;
import app.nas.ItemLongClickListener;
import app.nas.MainClickListener;
import app.nas.NasProfile;
import app.nas.PairingClient;
import app.nas.ProfileDecryptException;
import app.nas.ProfileStore;
import app.nas.ProviderResponse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * UI helpers are public so that the listener and task classes given this activity can call them
 * and read its fields.
 */
public final class MainActivity extends Activity {
    public LinearLayout volumeContainer;
    public LinearLayout profileContainer;
    public TextView statusText;
    public LinearLayout shareContainer;
    public CheckBox checkBox;
    public String serverName = "SYVOLIX";
    /**
     * Views disabled by beginBusy and re-enabled by endBusy; whoever builds those views must
     * register them here.
     */
    public final java.util.ArrayList<View> busyViews = 
        new java.util.ArrayList<>();

    /**
     * Returns false without any change if work is already in progress, so a second action is
     * refused rather than stacked; after a true result, endBusy must be called to unlock the
     * views.
     */
    public final boolean beginBusy(int messageResId) {
        if (busy) return false;

        busy = true;

        for (View v : busyViews) {
            v.setEnabled(false);
        }

        if (statusText != null) {
            statusText.setText(messageResId);
        }

        return true;
    }
    /**
     * Set only by beginBusy and cleared only by endBusy.
     */
    public boolean busy;
	public boolean pending;
    /**
     * A single worker runs queued tasks one at a time in submission order, so background and
     * credential-check tasks never overlap.
     */
    public final ExecutorService executor = 
        Executors.newSingleThreadExecutor();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Holds the marker that keeps the cache sweep below from running again once it has
        // completed.
        SharedPreferences preferences =
            getSharedPreferences("maintenance", MODE_PRIVATE);

        // One-time removal of cached stream files older than the last app update.
        if (!preferences.getBoolean("stream_cache_cleanup_132", false)) {
            // Files modified before this time count as stale; it stays 0 if the package lookup
            // fails.
            long installedAt = 0L;
            boolean hasInstallTime;

            try {
                installedAt =
                    getPackageManager()
                        .getPackageInfo(getPackageName(), 0)
                        .lastUpdateTime;

                hasInstallTime = true;
            } catch (Exception e) {
                Log.w(
                    "TvSmbManager",
                    "Legacy cache cleanup deferred",
                    e
                );

                hasInstallTime = false;
            }

            // When the update time is unknown, the marker is not written, so the sweep is tried
            // again on the next onCreate.
            if (hasInstallTime) {
                File cachePath =
                    new File(getCacheDir(), "smb");

                // Running totals filled by deleteOlderFiles: index 0 is the number of files
                // removed, index 1 their total bytes.
                long[] deleted = { 0L, 0L };

                try {
                    // The trailing separator makes the prefix check strict: with root "/c/smb/", a
                    // path "/c/smbx/f" does not match, although it starts with "/c/smb".
                    final String canonicalRoot =
                        cachePath.getCanonicalPath() +
                        File.separator;

                    deleteOlderFiles(
                        cachePath,
                        canonicalRoot,
                        installedAt,
                        deleted
                    );

                    // The marker is stored only after deletion finishes; if the commit fails, the
                    // exception is logged below and the sweep runs again next launch.
                    if (!preferences.edit()
                            .putBoolean("stream_cache_cleanup_132", true)
                            .commit()) {
                        throw new IllegalStateException(
                            "Cannot persist cache cleanup marker"
                        );
                    }

                    Log.i(
                        "TvSmbManager",
                        "Legacy SMB cache cleanup files=" +
                        deleted[0] +
                        " bytes=" +
                        deleted[1]
                    );
                } catch (Exception e) {
                    Log.w(
                        "TvSmbManager",
                        "Legacy SMB cache cleanup failed",
                        e
                    );
                }
            }
        }

        // Shown with no retry button as a holding screen until the background task replaces it.
        showErrorScreen(getString(R.string.smb_starting), false);

        executor.execute(
            new BackgroundTask(this, 0)
        );
    }

    @Override
    public final void onResume() {
        super.onResume();
        
        // volumeContainer is null until it is assigned and is reset to null by showErrorScreen, so
        // no volume refresh happens while the error screen is up.
        if (volumeContainer == null) return;
            
        // Volumes are refreshed on resume only when the "ui.main" authorization check passes.
        if (PairingClient.isAuthorized(
            this,
            "ui.main"
        )) {
            refreshVolumes();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }
    
    /**
     * Builds one status line from a runtime bundle: "stopped" gives the stopped text, any other
     * state than "active" or a missing guest key gives the unknown text.
     */
    public final String describeRuntimeState(Bundle status) {
        String state =
            status.getString(
                "runtimeState",
                "unknown"
            );

        if ("stopped".equals(state)) {
            return getString(
                R.string.smb_runtime_stopped
            );
        }

        if (!"active".equals(state) ||
            !status.containsKey("runtimeGuestEnabled") ||
            !status.containsKey("runtimeGuestOnly")) {
            return getString(
                R.string.smb_runtime_unknown
            );
        }

        boolean enabled =
            status.getBoolean(
                "runtimeGuestEnabled",
                false
            );

        boolean guestOnly =
            status.getBoolean(
                "runtimeGuestOnly",
                false
            );

        String signing =
            status.getString(
                "runtimeSigningMode",
                "unknown"
            );

        // Example: active, runtimeGuestEnabled true, runtimeGuestOnly false, no signing mode gives
        // the active text with yes, no and "unknown".
        return getString(
            R.string.smb_runtime_active,
            getString(
                enabled
                    ? R.string.yes
                    : R.string.no
            ),
            getString(
                guestOnly
                    ? R.string.yes
                    : R.string.no
            ),
            signing
        );
    }

    public final TextView createTextView(String text, int sizeSp, int textColor) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(textColor);
        view.setPadding(8, 10, 8, 10);
        return view;
    }

    public final EditText createEditText(String hint) {
        EditText editText = new EditText(this);
        editText.setHint(hint);
        editText.setTextColor(Color.WHITE);
        editText.setHintTextColor(-8219738);
        editText.setSingleLine(true);
        editText.setPadding(12, 8, 12, 8);
        return editText;
    }
    
    /**
     * Builds the add-profile form in code; the fields are passed to the listeners by name, so
     * their order in the listener calls must match what those listeners expect.
     */
    public final void showProfileDialog() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(24, 8, 24, 8);

        EditText name = createEditText(getString(R.string.field_name_optional));
        EditText host = createEditText(getString(R.string.field_host_hint));
        EditText path = createEditText(getString(R.string.field_path_hint));

        Spinner protocol =
            new Spinner(this);

        protocol.setAdapter(
            new ArrayAdapter<String>(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                new String[] {
                    "AUTO",
                    "SMB3",
                    "SMB2",
                    "SMB1"
                }
            )
        );

        CheckBox guest = new CheckBox(this);
        guest.setText(R.string.guest);
        guest.setTextColor(Color.WHITE);

        EditText domain = createEditText(getString(R.string.field_username_optional));
        EditText user = createEditText(getString(R.string.field_password));
        EditText password = createEditText(getString(R.string.field_domain_optional));
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        layout.addView(name);
        layout.addView(host);
        layout.addView(path);
        layout.addView(protocol);
        layout.addView(guest);
        layout.addView(domain);
        layout.addView(user);
        layout.addView(password);
        // Toggling guest acts on the domain, user and password fields.
        guest.setOnCheckedChangeListener(new CheckedChangeListener(domain, user, password));

        // The save button gets no listener here; DialogShowListener receives the dialog and every
        // field once the dialog is shown.
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.add_nas)
            .setView(layout)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.save, null)
            .create();
        
	dialog.setOnShowListener(new DialogShowListener(
	    dialog, guest, host, path,
	    name, domain, user,
	    password, protocol, this
	));
        dialog.show();
    }

    /**
     * Rebuilds the profile list from scratch on every call and does nothing if the container has
     * not been created.
     */
    public final void loadProfiles() {
        if (profileContainer == null) return;
        profileContainer.removeAllViews();

        final java.util.ArrayList<NasProfile> profiles;

        try {
            // A decryption failure replaces the list with an error line and a retry button, and
            // the method returns.
            profiles =
                new ProfileStore(this).loadProfiles();
        } catch (ProfileDecryptException e) {
            profileContainer.addView(
                createTextView(
                    getString(
                        R.string.profile_decrypt_error
                    ),
                    17,
                    -13210
                )
            );

            Button retry =
                new Button(this);

            retry.setText(
                R.string.retry_profiles
            );

            retry.setOnClickListener(
                new MainClickListener(this, 4)
            );

            profileContainer.addView(retry);

            return;
        }

        // An empty store shows a single hint line instead of buttons.
        if (profiles.isEmpty()) {
            profileContainer.addView(createTextView(getString(R.string.no_nas_yet), 17, -6311741));
            return;
        }

        for (NasProfile profile : profiles) {
            Button button = new Button(this);
            // Example: name "" gives only the SMB URL; name "Home" gives "Home  •  " followed by
            // the URL.
            String title = profile.name.isEmpty() ? profile.buildSmbUrl() : profile.name + "  •  " + profile.buildSmbUrl();
            button.setText(title);
            button.setOnClickListener(new ItemClickListener(this, profile, 0));
            button.setOnLongClickListener(new ItemLongClickListener(this, profile, 0));
            profileContainer.addView(button);
        }
    }

    /**
     * Removes only rows tagged "volume", so the other children of the container stay in place.
     */
    public final void refreshVolumes() {
        // Walking backwards keeps the remaining indexes valid while views are removed.
        for (int index = volumeContainer.getChildCount() - 1; index >= 0; --index) {
            View child = volumeContainer.getChildAt(index);
            if ("volume".equals(child.getTag())) {
                volumeContainer.removeViewAt(index);
            }
        }

        StorageManager storageManager = getSystemService(StorageManager.class);
        for (StorageVolume volume : storageManager.getStorageVolumes()) {
            File directory = volume.getDirectory();
            String path = directory == null ? getString(R.string.private_volume_path) : directory.getAbsolutePath();
            String text = volume.getDescription(this) + "\n" + path + "\n" + getString(volume.isRemovable() ? R.string.removable_volume : R.string.internal_volume) + (volume.getState() == null ? "" : " • " + volume.getState());
            TextView row = createTextView(text, 17, Color.WHITE);
            row.setBackgroundColor(-15195602);
            row.setTag("volume");
            // Each row goes in at index 5, or at the end when there are fewer children; with seven
            // children, volume A lands at 5 and then volume B at 5, pushing A to 6.
            volumeContainer.addView(row, Math.min(5, volumeContainer.getChildCount()));
        }
    }

    /**
     * Lists UNC paths for the first usable IPv4 address: always "Internal", then one entry per
     * mounted removable volume.
     */
    public final void refreshShares() {
        if (shareContainer == null) return;
        shareContainer.removeAllViews();

        // First non-loopback, non-link-local IPv4 address of an active interface.
        String address = null;
        try {
            // Any exception during the scan leaves address null, which shows the waiting-for-IP
            // message.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) continue;
                for (InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
                    if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                        address = inetAddress.getHostAddress();
                        break;
                    }
                }
                if (address != null) break;
            }
        } catch (Exception ignored) {}

        shareContainer.addView(createTextView(getString(R.string.manual_nas_share_title, this.serverName), 18, Color.WHITE));
        if (address == null) {
            shareContainer.addView(createTextView(getString(R.string.smb_waiting_ip), 17, -13210));
            return;
        }

        addShareRow("\\\\" + address + "\\Internal");
        boolean added = false;
        StorageManager storageManager = getSystemService(StorageManager.class);
        for (StorageVolume volume : storageManager.getStorageVolumes()) {
            File directory = volume.getDirectory();
            String uuid = volume.getUuid();
            // A volume is listed only if it is removable, has a directory and a UUID, and reports
            // state "mounted".
            if (volume.isRemovable() && directory != null && uuid != null && "mounted".equals(volume.getState())) {
                // Characters outside letters, digits, underscore and hyphen become underscores, so
                // UUID "AB:CD" gives share "USB_AB_CD".
                addShareRow("\\\\" + address + "\\USB_" + uuid.replaceAll("[^A-Za-z0-9_-]", "_"));
                added = true;
            }
        }
        // Shows a notice when no removable volume qualified; the Internal row stays.
        if (!added) {
            shareContainer.addView(createTextView(getString(R.string.smb_no_mounted_usb_share), 17, -13210));
        }
    }

    /**
     * Rows are focusable and clickable so that they can be selected with a remote, and a click
     * passes the share path to ItemClickListener.
     */
    public final void addShareRow(String sharePath) {
        TextView row = createTextView(sharePath, 20, Color.WHITE);
        row.setBackgroundColor(-15195602);
        row.setFocusable(true);
        row.setClickable(true);
        row.setOnClickListener(new ItemClickListener(this, sharePath, 1));
        shareContainer.addView(row);
    }

    /**
     * Queues a CredentialCheckTask behind any task already on the executor; attempt and retry go
     * to it unchanged.
     */
    public final void startRefresh(int attempt, boolean retry) {
        CredentialCheckTask credentialCheckTask = new CredentialCheckTask(this, retry, attempt);
        this.executor.execute(credentialCheckTask);
    }

    /**
     * Uses the plain message when neither code nor stage is set.
     */
    public final String describeServer(ProviderResponse response) {
        if (response.errorCode.isEmpty() && response.errorStage.isEmpty()) {
            return this.getString(R.string.smb_server_error, response.message);
        }
        // Blank parts get defaults, e.g. code "" with stage "bind" gives "UNKNOWN" and "bind";
        // safeDetail is preferred over message when it is set.
        String code = response.errorCode.isEmpty() ? "UNKNOWN" : response.errorCode;
        String stage = response.errorStage.isEmpty() ? "unknown" : response.errorStage;
        String detail = response.safeDetail.isEmpty() ? response.message : response.safeDetail;
        return this.getString(R.string.smb_server_error_code, code, stage, detail);
    }

    /**
     * Replaces the whole content view, so every earlier container is detached.
     */
    public final void showErrorScreen(String message, boolean canRetry) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(72, 48, 72, 48);
        layout.setBackgroundColor(-15723236);
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(0x7F010003);
        layout.addView(imageView, new LinearLayout.LayoutParams(360, 360));
        TextView title = this.createTextView(this.getString(R.string.connection_failed), 30, Color.WHITE);
        title.setGravity(Gravity.CENTER);
        layout.addView(title);
        TextView detail = this.createTextView(message, 18, -13210);
        detail.setGravity(Gravity.CENTER);
        layout.addView(detail);
        layout.addView(this.createTextView(this.getString(R.string.error_screenshot_hint), 15, -2838678));
        if (canRetry) {
            Button retry = new Button(this);
            retry.setText(R.string.retry);
            retry.setOnClickListener(new MainClickListener(this, 5));
            layout.addView(retry);
        }
        // Clearing this makes onResume skip refreshVolumes while this screen is shown.
        this.volumeContainer = null;
        this.setContentView(layout);
    }

    public final void showMessage(String message) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }

    /**
     * Clears the flag without checking it, so calling it twice is harmless.
     */
    public final void endBusy() {
        busy = false;
        for (View v : busyViews) {
            v.setEnabled(true);
        }
    }

    /**
     * Recursively deletes files modified before installedAt under the canonical root and counts
     * them in deleted; directories are removed only when they end up empty, whatever their age.
     */
    public static void deleteOlderFiles(
        File file,
        String canonicalRoot,
        long installedAt,
        long[] deleted
    ) throws IOException {

        if (!file.exists()) return;

        String actual =
            file.getCanonicalPath();

        // The root without its trailing separator, so the root directory itself passes the check
        // below.
        String directRoot =
            canonicalRoot.substring(
                0,
                canonicalRoot.length() - 1
            );

        // Refuse to touch anything that resolves outside the cache root.
        if (!actual.equals(directRoot) &&
            !actual.startsWith(canonicalRoot)) {

            // Thrown for paths whose canonical form leaves the root, e.g. through a symbolic link;
            // onCreate catches it and the marker is not written.
            throw new SecurityException(
                "Cache path escaped application directory"
            );
        }

        // listFiles returns null on an I/O error, in which case the children are skipped.
        if (file.isDirectory()) {
            File[] children = file.listFiles();

            if (children != null) {
                for (File child : children) {
                    deleteOlderFiles(
                        child,
                        canonicalRoot,
                        installedAt,
                        deleted
                    );
                }
            }

            // Listed again after the recursion so that a directory emptied by it can be removed as
            // well.
            File[] remaining = file.listFiles();

            if (remaining != null &&
                remaining.length == 0) {
                file.delete();
            }

        } else if (file.lastModified() < installedAt) {
            // The length is read before deletion, and counts change only when delete succeeds.
            long length = file.length();

            if (file.delete()) {
                ++deleted[0];
                deleted[1] += length;
            }
        }
    }
}
