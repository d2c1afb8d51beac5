/*
 * Applies a ProviderResponse to MainActivity on the UI thread, with kind choosing how. Kind 0
 * shows the session result, or describeServer's error text, and ends the busy state. Kind 1 either
 * builds the whole main screen or shows an error screen. Any other kind updates the status line or
 * shows the error, then ends busy and restarts the refresh. Kind 1 replaces the activity's shared
 * view fields and refills busyViews, so each reference the activity held to an earlier screen is
 * swapped for a new view.
 */
package app.nas;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import info.syvolix.tvsmbmanager.MainActivity;
import info.syvolix.tvsmbmanager.R;

public final class StatusUpdateTask implements Runnable {
    public final int kind;

    public final MainActivity activity;
    public final ProviderResponse response;

    public StatusUpdateTask(MainActivity activity, ProviderResponse response, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.response = response;
    }

    @Override
    public final void run() {
        MainActivity main = this.activity;
        ProviderResponse response1 = this.response;

        switch (kind) {
            case 0:
                // On success the text is the session caption, the result and the runtime state
                // from extras, each on its own line.
                main.showMessage(response1.ok ?
                        main.getString(R.string.main_session_caption) + "\n" + response1.result +
                                "\n" + main.describeRuntimeState(response1.extras) :
                        main.describeServer(response1)
                );
                // endBusy runs whether or not the request succeeded.
                main.endBusy();
                break;
            case 1:
                // A successful response builds the screen and breaks inside this block; a failed
                // one skips to the error screen after it.
                if (response1.ok) {
                    // busyViews is emptied before the new controls are added, so it holds no views
                    // from an earlier screen.
                    main.busyViews.clear();
                    ScrollView wrapper = new ScrollView(main);
                    // volumeContainer is the scrollable column holding every section below, and it
                    // is created fresh on each run.
                    main.volumeContainer = new LinearLayout(main);
                    main.volumeContainer.setOrientation(LinearLayout.VERTICAL);
                    main.volumeContainer.setPadding(48, 32, 48, 40);
                    main.volumeContainer.setGravity(Gravity.START);
                    main.volumeContainer.setBackgroundColor(Color.rgb(16, 21, 28));
                    ImageView logo = new ImageView(main);
                    logo.setImageResource(R.mipmap.ic_launcher_round);
                    logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    // The logo spans the full width at a fixed 180 pixels high.
                    main.volumeContainer.addView(logo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 180));
                    TextView title = main.createTextView(main.getString(R.string.main_nas_title), 30, Color.WHITE);
                    title.setGravity(Gravity.CENTER_HORIZONTAL);
                    main.volumeContainer.addView(title);
                    TextView description = main.createTextView(main.getString(R.string.main_local_description), 15, -2838678);
                    description.setGravity(Gravity.CENTER_HORIZONTAL);
                    main.volumeContainer.addView(description);
                    main.volumeContainer.addView(main.createTextView(main.getString(R.string.main_volumes_caption), 18, -6311741));
                    Button volumesPermission = new Button(main);
                    volumesPermission.setText(R.string.common_grant_access);
                    // Each button's action is set by the MainClickListener kind it gets, not by
                    // its variable name or text.
                    volumesPermission.setOnClickListener(new MainClickListener(main, 6));
                    main.volumeContainer.addView(volumesPermission);
                    Button refreshLists = new Button(main);
                    refreshLists.setText(R.string.main_empty_volumes_permission);
                    refreshLists.setOnClickListener(new MainClickListener(main, 8));
                    main.volumeContainer.addView(refreshLists);
                    main.volumeContainer.addView(main.createTextView(main.getString(R.string.main_session_caption), 23, -12985974));
                    main.volumeContainer.addView(main.createTextView(main.getString(R.string.main_session_description), 17, -13210));
                    Button startServer = new Button(main);
                    startServer.setText(R.string.main_new_server);
                    startServer.setOnClickListener(new MainClickListener(main, 9));
                    main.volumeContainer.addView(startServer);
                    // startServer, stopServer, statusServer, refreshStatus, showPassword,
                    // setCredentials, rotatePassword and the guest check box go into busyViews;
                    // the two volume buttons and addNas do not.
                    main.busyViews.add(startServer);
                    Button stopServer = new Button(main);
                    stopServer.setText(R.string.main_clear_access);
                    stopServer.setOnClickListener(new MainClickListener(main, 10));
                    main.volumeContainer.addView(stopServer);
                    main.busyViews.add(stopServer);
                    Button statusServer = new Button(main);
                    statusServer.setText(R.string.main_rotate_password);
                    statusServer.setOnClickListener(new MainClickListener(main, 11));
                    main.volumeContainer.addView(statusServer);
                    main.busyViews.add(statusServer);
                    main.volumeContainer.addView(main.createTextView(main.getString(R.string.main_server_caption), 23, -12985974));
                    main.volumeContainer.addView(main.createTextView(main.getString(R.string.main_server_description), 17, -13210));
                    // statusText starts with the not-loaded text and is overwritten later, for
                    // instance by the default branch below or by ResultDialogTask.
                    main.statusText = main.createTextView(main.getString(R.string.server_status_not_loaded), 17, Color.WHITE);
                    main.volumeContainer.addView(main.statusText);
                    Button refreshStatus = new Button(main);
                    refreshStatus.setText(R.string.common_start);
                    refreshStatus.setOnClickListener(new MainClickListener(main, 0));
                    main.volumeContainer.addView(refreshStatus);
                    main.busyViews.add(refreshStatus);
                    Button showPassword = new Button(main);
                    showPassword.setText(R.string.common_stop);
                    showPassword.setOnClickListener(new MainClickListener(main, 1));
                    main.volumeContainer.addView(showPassword);
                    main.busyViews.add(showPassword);
                    Button setCredentials = new Button(main);
                    setCredentials.setText(R.string.common_status);
                    setCredentials.setOnClickListener(new MainClickListener(main, 2));
                    main.volumeContainer.addView(setCredentials);
                    main.busyViews.add(setCredentials);
                    Button rotatePassword = new Button(main);
                    rotatePassword.setText(R.string.main_nas_realtime);
                    rotatePassword.setOnClickListener(new MainClickListener(main, 3));
                    main.volumeContainer.addView(rotatePassword);
                    main.busyViews.add(rotatePassword);
                    // main.checkBox is replaced with a new, unchecked box each time the screen is
                    // built.
                    main.checkBox = new CheckBox(main);
                    main.checkBox.setText(R.string.main_guest_mode);
                    main.checkBox.setTextColor(Color.WHITE);
                    main.checkBox.setOnCheckedChangeListener(new GuestToggleListener(main));
                    main.volumeContainer.addView(main.checkBox);
                    main.busyViews.add(main.checkBox);
                    main.volumeContainer.addView(main.createTextView(main.getString(R.string.main_shared_caption), 23, -12985974));
                    main.volumeContainer.addView(main.createTextView(main.getString(R.string.main_shared_description), 17, -13210));
                    // shareContainer and profileContainer start empty; they are placed in the
                    // column before the calls that follow run.
                    main.shareContainer = new LinearLayout(main);
                    main.shareContainer.setOrientation(LinearLayout.VERTICAL);
                    main.volumeContainer.addView(main.shareContainer);
                    main.volumeContainer.addView(main.createTextView(main.getString(R.string.main_nas_caption), 23, -12985974));
                    Button addNas = new Button(main);
                    addNas.setText(R.string.main_add_nas);
                    addNas.setOnClickListener(new MainClickListener(main, 7));
                    main.volumeContainer.addView(addNas);
                    main.profileContainer = new LinearLayout(main);
                    main.profileContainer.setOrientation(LinearLayout.VERTICAL);
                    main.volumeContainer.addView(main.profileContainer);
                    main.loadProfiles();
                    // The refresh is skipped while main.busy is true, and here it passes false
                    // where the status branches pass true.
                    if (!main.busy) {
                        main.startRefresh(0, false);
                    }
                    wrapper.addView(main.volumeContainer);
                    // The screen is shown before refreshVolumes and refreshShares run, so both
                    // work on views already attached.
                    main.setContentView(wrapper);
                    main.refreshVolumes();
                    main.refreshShares();
                    break;
                }
                String responseMessage = response1.message;
                // An empty response message adds nothing; otherwise it follows a blank line after
                // the fixed text.
                main.showErrorScreen(main.getString(R.string.server_requires_play) + (responseMessage.isEmpty() ? "" : "\n\n" + responseMessage), true);
                break;
            default:
                if (!response1.ok) {
                    main.showMessage(main.describeServer(response1));
                } else {
                    // On success the status line is rebuilt from serverName; the response body
                    // itself is not shown.
                    main.statusText.setText(main.getString(R.string.server_status, main.serverName));
                }
                // endBusy and startRefresh(0, true) run on both outcomes.
                main.endBusy();
                main.startRefresh(0, true);
        }

    }
}
