/*
 * Lists the contents of one stored NAS profile, picked by the "profile" index in the launching
 * intent, after checking the "nas.browse" authorization. It builds a header with the current path,
 * two navigation buttons and a scrolling list, then queues a BrowserTask on a single-thread
 * executor to fill the list. currentPath and listContainer are shared with the navigation listener
 * and the task, which call back into loadListing and showError.
 */
package info.syvolix.tvsmbmanager;

import app.nas.BrowserTask;
import app.nas.ConnectionDialogListener;
import app.nas.NasProfile;
import app.nas.NavigationClickListener;
import app.nas.PairingClient;
import app.nas.ProfileStore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NasBrowserActivity extends Activity {
    /**
     * Explicit component of an external player activity, exposed for other classes to target.
     */
    public static final ComponentName[] PLAYER_COMPONENTS = new ComponentName[]{new ComponentName("net.gtvbox.videoplayer", "net.gtvbox.videoplayer.PlayerActivity")};
    public NasProfile profile;
    public TextView pathText;
    public LinearLayout listContainer;
    /**
     * Relative path inside the share; empty means the share root.
     */
    public String currentPath = "";
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On failure, only the dialog is shown and the layout is never built, so pathText and
        // listContainer stay null.
        if (!PairingClient.isAuthorized(this, "nas.browse")) {
            new AlertDialog.Builder(this).setTitle(R.string.connection_failed).setMessage(R.string.authorization_failed).setPositiveButton(R.string.ok, new ConnectionDialogListener(this, 1)).show();
            return;
        }
        ArrayList<NasProfile> profiles = new ProfileStore(this).loadProfiles();
        int index = this.getIntent().getIntExtra("profile", -1);
        // A missing extra gives -1, and an index past the end of the stored list also closes the
        // activity.
        if (index < 0 || index >= profiles.size()) {
            finish();
            return;
        }
        this.profile = profiles.get(index);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(42, 24, 42, 30);
        layout.setBackgroundColor(-15723236);
        this.pathText = this.createTextView("", 25, Color.WHITE);
        layout.addView(this.pathText);
        Button up = new Button(this);
        up.setText(R.string.play_folder);
        up.setOnClickListener(new NavigationClickListener(this, 0));
        layout.addView(up);
        Button createFolder = new Button(this);
        createFolder.setText(R.string.smb_root);
        createFolder.setOnClickListener(new NavigationClickListener(this, 1));
        layout.addView(createFolder);
        ScrollView scrollView = new ScrollView(this);
        this.listContainer = new LinearLayout(this);
        this.listContainer.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(this.listContainer);
        // A height of zero with weight 1 lets the list take all the space left under the header
        // and buttons.
        layout.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        this.setContentView(layout);
        this.loadListing();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        this.executor.shutdown();
    }


    /**
     * Example: profile name "" and currentPath "Movies" show the SMB URL, then "  /  Movies".
     */
    public final void loadListing() {
        this.pathText.setText((this.profile.name.isEmpty() ? this.profile.buildSmbUrl() : this.profile.name) + "  /  " + this.currentPath);
        this.listContainer.removeAllViews();
        ProgressBar progressBar = new ProgressBar(this);
        // A spinner holds the list until the BrowserTask changes its contents.
        this.listContainer.addView(progressBar);
        BrowserTask browserTask = new BrowserTask(this, 1);
        this.executor.execute(browserTask);
    }

    public final void showError(Exception failure) {
        this.listContainer.removeAllViews();
        // The text shows the exception's simple class name and its message.
        TextView error = this.createTextView(this.getString(R.string.error_generic, failure.getClass().getSimpleName(), failure.getMessage()), 18, -34953);
        this.listContainer.addView(error);
    }

    public final TextView createTextView(String text, int size, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setPadding(10, 10, 10, 10);
        return view;
    }

}
