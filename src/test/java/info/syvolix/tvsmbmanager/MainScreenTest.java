/*
 * Checks MainActivity's main screen under Robolectric: the volume and share rows, the server,
 * credential and guest controls, and how replies come back as status text or dialogs. Most clicks
 * hand work to the activity's executor, and settle drains it. Without a pairing, each request
 * fails with the text refused() builds, which makes the busy-then-idle cycle observable. Reply
 * tasks such as StatusUpdater, StatusUpdateTask and ResultDialogTask also run directly with
 * hand-built ProviderResponse values, to reach each formatting branch. Further tests cover
 * BootReceiver's job scheduling, the describe helpers and PairingClient's reply validation.
 */
package info.syvolix.tvsmbmanager;

import static info.syvolix.tvsmbmanager.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import app.nas.CredentialSaveTask;
import app.nas.PairingClient;
import app.nas.ProviderResponse;
import app.nas.ResultDialogTask;
import app.nas.ResultDialogTask2;
import app.nas.StatusUpdateTask;
import app.nas.StatusUpdater;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

/** The main screen, the server, credential and guest controls, and the boot job, behind the pairing check. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Feeds the failure branch of StatusUpdater, whose status text then wraps "refused" in
     * smb_server_error.
     */
    private static final ProviderResponse FAILED = new ProviderResponse("refused", false);

    /**
     * The text every request refused by the pairing check yields: the pairing-invalid message
     * inside the server-error format, seen both as status text and as a dialog message.
     */
    private static String refused() {
        return string(R.string.smb_server_error, string(R.string.nas_pairing_self_invalid));
    }

    /**
     * Adds a mounted volume under /storage/<id> to Robolectric's StorageManager shadow; a
     * removable volume is never primary and a fixed one always is.
     */
    private static void volume(String id, String description, boolean removable, String uuid) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder(id, new File("/storage/" + id), description, Process.myUserHandle(), "mounted")
                        .setIsRemovable(removable).setIsPrimary(!removable).setFsUuid(uuid).build());
    }

    /**
     * Clicks the first view whose text or hint equals the label; throws NullPointerException when
     * none is on screen.
     */
    private static void press(MainActivity main, int label) {
        find(root(main), string(label)).performClick();
    }

    /** A button's click takes the busy state with its message, and every busy view is disabled. */
    private static void assertBusy(MainActivity main, int message) {
        assertTrue(main.busy);
        assertEquals(string(message), main.statusText.getText().toString());
        for (View view : main.busyViews) assertFalse(view.isEnabled());
    }

    /**
     * The counterpart after a reply: busy cleared and every busy view enabled again.
     */
    private static void assertIdle(MainActivity main) {
        assertFalse(main.busy);
        for (View view : main.busyViews) assertTrue(view.isEnabled());
    }

    /**
     * Removable volumes are shared under a name built from their filesystem UUID, with the colon
     * turned into an underscore (AB:CD gives USB_AB_CD), while the fixed volume is shared as
     * Internal.
     */
    @Test
    public void mainScreenListsVolumesAndSharesCopiesUncOpensAccessPageAndRefreshes() throws Exception {
        volume("emulated", "Internal", false, null);
        volume("AB-CD", "USB stick", true, "AB:CD");
        MainActivity main = mainScreen();
        List<String> texts = texts(main.volumeContainer);
        assertTrue(texts.contains("Internal\n/storage/emulated\nInternal storage • mounted"));
        assertTrue(texts.contains("USB stick\n/storage/AB-CD\nRemovable storage • mounted"));
        List<String> shares = texts(main.shareContainer);
        assertEquals(string(R.string.manual_nas_share_title, "SYVOLIX"), shares.get(0));
        // Without a known IP address, the second row shows the waiting text and the UNC checks are
        // skipped, so the test passes with or without a network.
        if (!shares.get(1).equals(string(R.string.smb_waiting_ip))) {
            assertTrue(shares.get(1).matches("\\\\\\\\[0-9.]+\\\\Internal"));
            assertEquals(shares.get(1).replace("Internal", "USB_AB_CD"), shares.get(2));
            // Clicking a UNC row copies that path to the clipboard and confirms it in a dialog.
            find(main.shareContainer, shares.get(2)).performClick();
            assertEquals(shares.get(2), main.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals(string(R.string.main_unc_copied, shares.get(2)), message());
        }

        press(main, R.string.common_grant_access);
        // The grant button opens the all-files-access settings page for this package through a
        // package: URI.
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:info.syvolix.tvsmbmanager", settings.getDataString());

        // With the USB volume removed, pressing the empty-volumes button re-reads the list; when
        // an address is known, the third share row becomes the no-USB notice.
        shadowOf(main.getSystemService(StorageManager.class)).resetStorageVolumeList();
        volume("emulated", "Internal", false, null);
        press(main, R.string.main_empty_volumes_permission);
        assertFalse(texts(main.volumeContainer).contains("USB stick\n/storage/AB-CD\nRemovable storage • mounted"));
        if (texts(main.shareContainer).size() > 2)
            assertEquals(string(R.string.smb_no_mounted_usb_share), texts(main.shareContainer).get(2));

        volume("new", "Card", true, null);
        // With ui.main paired, a pause and resume must be enough to bring the new Card volume into
        // the list.
        pair("ui.main");
        controller.pause().resume();
        assertTrue(texts(main.volumeContainer).contains("Card\n/storage/new\nRemovable storage • mounted"));
    }

    @Test
    public void serverButtonsRunOnlyWhenNotBusyAndShowEachReply() throws Exception {
        MainActivity main = mainScreen();
        // mainScreen's own refresh already failed the pairing check, so the status starts as the
        // refused text.
        assertEquals(refused(), main.statusText.getText().toString());
        // Each pair holds a button label and the busy message its click must show.
        int[][] buttons = {{R.string.main_new_server, R.string.tv_accepting}, {R.string.main_clear_access, R.string.tv_stopping},
                {R.string.main_rotate_password, R.string.tv_discovering}};
        for (int[] button : buttons) {
            press(main, button[0]);
            assertBusy(main, button[1]);
            settle(main.executor);
            assertEquals(refused(), message());
            assertIdle(main);
        }
        // While busy, server clicks must be ignored: no new dialog appears and the status keeps
        // the working text.
        main.beginBusy(R.string.working);
        AlertDialog before = dialog();
        press(main, R.string.main_new_server);
        press(main, R.string.common_start);
        settle(main.executor);
        // assertSame shows that no dialog was created at all, not just one with equal text.
        assertSame(before, dialog());
        assertEquals(string(R.string.working), main.statusText.getText().toString());
        main.endBusy();

        // From here, reply tasks run directly on the test thread so that each text branch is
        // reached without the executor.
        Bundle extras = new Bundle();
        extras.putString("runtimeState", "stopped");
        main.beginBusy(R.string.tv_accepting);
        // In mode 0 the flag picks the dialog: true shows guest_applied followed by the result and
        // ends the busy state, false shows guest_apply_failed.
        new StatusUpdater(main, ok("pid 7", extras), true, 0).run();
        assertEquals(string(R.string.guest_applied) + "\npid 7", message());
        assertIdle(main);
        new StatusUpdater(main, ok("", extras), false, 0).run();
        assertEquals(string(R.string.guest_apply_failed), message());
        // StatusUpdateTask in mode 0 shows the session caption, the result and the runtime-state
        // line in one dialog.
        new StatusUpdateTask(main, ok("session 1", extras), 0).run();
        assertEquals(string(R.string.main_session_caption) + "\nsession 1\n" + string(R.string.smb_runtime_stopped), message());

        extras.putString("username", "tvuser");
        extras.putBoolean("guestEnabled", true);
        extras.putString("signingMode", "required");
        // Mode 1 writes to the status text instead of a dialog: the template takes the username,
        // the signing mode and the enabled string for guestEnabled, and the runtime line follows.
        new StatusUpdater(main, ok("", extras), true, 1).run();
        assertEquals(string(R.string.status_templ, "tvuser", "required", string(R.string.enabled)) + "\n"
                + string(R.string.smb_runtime_stopped), main.statusText.getText().toString());
        // Setting the guest checkbox from a reply must leave neither busy nor pending set.
        assertTrue(main.checkBox.isChecked());
        assertFalse(main.busy || main.pending);
        // The reply's username replaces the SYVOLIX default in the first share row's title.
        assertEquals(string(R.string.manual_nas_share_title, "tvuser"), texts(main.shareContainer).get(0));
        new StatusUpdater(main, ok("", extras), false, 1).run();
        // Mode 1 with the flag false shows server_starting instead of the template.
        assertEquals(string(R.string.server_starting), main.statusText.getText().toString());
        new StatusUpdater(main, FAILED, false, 1).run();
        assertEquals(string(R.string.smb_server_error, "refused"), main.statusText.getText().toString());
        // Once idle again, the start button sends a real request, which the pairing check refuses.
        press(main, R.string.common_start);
        settle(main.executor);
        assertEquals(refused(), main.statusText.getText().toString());
    }

    @Test
    public void credentialsRevealRotateAndLoginDialogShowEachReply() throws Exception {
        MainActivity main = mainScreen();
        // Under the common_stop label, the click runs a credential check; its failure arrives as a
        // connection_failed dialog carrying the bare pairing message rather than the server-error
        // wrapping.
        press(main, R.string.common_stop);
        assertBusy(main, R.string.tv_checking);
        settle(main.executor);
        assertEquals(string(R.string.nas_pairing_self_invalid), message());
        assertEquals(string(R.string.connection_failed), shadowOf(dialog()).getTitle().toString());
        // The busy state must be clear once the dialog is dismissed and the looper has run.
        dialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertIdle(main);
        // Mode 1 shows the updated message and the new password, separated by a blank line.
        new ResultDialogTask(main, ok("", new Bundle()), "pw1", 1).run();
        assertEquals(string(R.string.main_updated_message) + "\n\npw1", message());

        press(main, R.string.main_nas_realtime);
        assertBusy(main, R.string.tv_saving);
        settle(main.executor);
        assertEquals(refused(), message());
        assertIdle(main);
        main.beginBusy(R.string.tv_saving);
        // Mode 0 puts the server status line, built with the default SYVOLIX name, before the
        // message and also writes that line to the status text.
        new ResultDialogTask(main, ok("", new Bundle()), "pw2", 0).run();
        String status = string(R.string.server_status, "SYVOLIX");
        assertEquals(status + "\n\n" + string(R.string.main_updated_message) + "\n\npw2", message());
        assertEquals(status, main.statusText.getText().toString());
        dialog().dismiss();
        // Dismissing this dialog must end the busy state that was opened by hand.
        settle(main.executor);
        assertIdle(main);

        press(main, R.string.common_status);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog login = dialog();
        View form = (View) find(login.getWindow().getDecorView(), string(R.string.tv_nas_password)).getParent();
        ((EditText) find(form, string(R.string.tv_nas_password))).setText(" alice ");
        EditText password = find(form, string(R.string.tv_nas_username));
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        password.setText("s3cret");
        // Submitting the login takes the busy state and disables both dialog buttons while the
        // request runs; on failure the dialog closes and the refused message appears.
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertBusy(main, R.string.working);
        assertFalse(login.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled() || login.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
        settle(main.executor);
        assertFalse(login.isShowing());
        assertEquals(refused(), message());
        assertIdle(main);

        // CredentialSaveTask must wipe its inputs: the request Bundle ends up empty and the
        // password array all zeros, six bytes for "s3cret".
        Bundle request = new Bundle();
        byte[] secret = "s3cret".getBytes();
        request.putByteArray("password", secret);
        new CredentialSaveTask(main, request, secret, login, "alice").run();
        assertTrue(request.isEmpty());
        assertArrayEquals(new byte[6], secret);
        Bundle reply = new Bundle();
        // ResultDialogTask2 with an empty reply puts the typed user in the status text; when the
        // reply names a user, that name is shown instead, in a dialog.
        new ResultDialogTask2(main, login, ok("", reply), "alice", 1).run();
        assertEquals(string(R.string.connected_format, "alice"), main.statusText.getText().toString());
        reply.putString("username", "bob");
        new ResultDialogTask2(main, login, ok("", reply), "alice", 1).run();
        assertEquals(string(R.string.connected_format, "bob"), message());
        assertIdle(main);
    }

    @Test
    public void guestSwitchSendsOnlyWhenFreeAndShowsTheReply() throws Exception {
        MainActivity main = mainScreen();
        // Toggling the checkbox itself sends the guest request; no button is involved.
        main.checkBox.setChecked(true);
        assertBusy(main, R.string.tv_applying);
        settle(main.executor);
        assertEquals(refused(), message());
        assertIdle(main);
        // With pending set, a toggle must not take the busy state.
        main.pending = true;
        main.checkBox.setChecked(false);
        assertFalse(main.busy);
        main.pending = false;
        // While busy, a toggle is ignored and the working text stays.
        main.beginBusy(R.string.working);
        main.checkBox.setChecked(true);
        assertEquals(string(R.string.working), main.statusText.getText().toString());
        // Mode 2 sets the server status line with the default name and ends the busy state.
        new StatusUpdateTask(main, ok("", new Bundle()), 2).run();
        assertEquals(string(R.string.server_status, "SYVOLIX"), main.statusText.getText().toString());
        assertIdle(main);
    }

    @Test
    public void bootSchedulesTheReconnectJobWhenPairedAndTheJobAsksForARetryWhenRefused() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // PairingClient's fields are static and pair() in other tests sets them, so zeroing
        // authorizedUntil makes sure the first broadcast runs unpaired and must schedule nothing.
        PairingClient.authorizedUntil = 0;
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(scheduler.getPendingJob(4105));
        pair("boot.reconnect");
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        JobInfo job = scheduler.getPendingJob(4105);
        assertEquals(NasReconnectJob.class.getName(), job.getService().getClassName());
        // The job must require any network, start with a 15-second exponential backoff and be
        // persisted; comparing lists reports all mismatched values in one failure.
        assertEquals(Arrays.asList(JobInfo.NETWORK_TYPE_ANY, 15000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL, true),
                Arrays.asList(job.getNetworkType(), job.getInitialBackoffMillis(), job.getBackoffPolicy(), job.isPersisted()));

        // onStartJob hands the work to a new thread, so the test polls up to 200 times at 50 ms,
        // about ten seconds, for jobFinished; the refused request must ask for a reschedule.
        NasReconnectJob service = Robolectric.setupService(NasReconnectJob.class);
        assertTrue(service.onStartJob(null));
        for (int i = 0; i < 200 && !shadowOf(service).getIsJobFinished(); i++) Thread.sleep(50);
        assertTrue(shadowOf(service).getIsJobFinished() && shadowOf(service).getIsRescheduleNeeded());
    }

    /**
     * Builds a failed response whose extras hold only the error fields given; a null leaves that
     * key out, so each field's fallback can be reached.
     */
    private static ProviderResponse failure(String code, String stage, String detail) {
        Bundle extras = new Bundle();
        if (code != null) extras.putString("errorCode", code);
        if (stage != null) extras.putString("errorStage", stage);
        if (detail != null) extras.putString("safeDetail", detail);
        return new ProviderResponse(false, "msg", "", extras);
    }

    @Test
    public void describeServerAndRuntimeStateRules() throws Exception {
        MainActivity main = start();
        // Without a code or a stage the plain message is used, and safeDetail is ignored.
        assertEquals(string(R.string.smb_server_error, "msg"), main.describeServer(failure(null, null, "safe")));
        // A code alone fills the coded format with stage "unknown", and falls back to the message
        // when safeDetail is absent.
        assertEquals(string(R.string.smb_server_error_code, "E1", "unknown", "msg"), main.describeServer(failure("E1", null, null)));
        // A stage alone gets code "UNKNOWN", and a present safeDetail takes the place of the
        // message.
        assertEquals(string(R.string.smb_server_error_code, "UNKNOWN", "bind", "safe"), main.describeServer(failure(null, "bind", "safe")));

        Bundle status = new Bundle();
        status.putString("runtimeState", "stopped");
        status.putBoolean("runtimeGuestEnabled", true);
        // A stopped runtime reads as stopped whatever the guest flags say.
        assertEquals(string(R.string.smb_runtime_stopped), main.describeRuntimeState(status));
        status.putString("runtimeState", "active");
        // An active runtime also needs runtimeGuestOnly; while that key is missing, the state
        // reads as unknown.
        assertEquals(string(R.string.smb_runtime_unknown), main.describeRuntimeState(status));
        status.putBoolean("runtimeGuestOnly", false);
        // With both flags set, the active text gets yes and no, and its third slot stays unknown.
        assertEquals(string(R.string.smb_runtime_active, "yes", "no", "unknown"), main.describeRuntimeState(status));
    }

    @Test
    public void pairingReplyMustMatchEveryFieldWithinThirtySeconds() {
        // Setting the first byte makes the all-zero nonce among the faults below differ from the
        // expected one.
        byte[] nonce = new byte[32];
        nonce[0] = 1;
        Bundle reply = new Bundle();
        reply.putBoolean("allowed", true);
        reply.putByteArray("nonce", nonce.clone());
        reply.putLong("expiry", 1001);
        reply.putInt("contractVersion", 1);
        reply.putInt("moduleVersion", 136);
        reply.putString("session", "s");
        reply.putByteArray("capability", new byte[32]);
        reply.putByteArray("installIdHash", new byte[32]);
        // With now at 1000, the expiry must lie after now and at most 30000 ms beyond it: 1001 and
        // 31000 pass, while 1000 and 31001 fail below.
        assertTrue(PairingClient.isValidResponse(reply, nonce, 1000));
        reply.putLong("expiry", 31000);
        assertTrue(PairingClient.isValidResponse(reply, nonce, 1000));
        assertFalse(PairingClient.isValidResponse(null, nonce, 1000));
        // Each fault changes one field of the valid reply: a false flag, another nonce, an expiry
        // at either bound, a wrong contract or module version, an empty session, a 31-byte
        // capability, or a missing install-id hash.
        Object[][] faults = {{"allowed", false}, {"nonce", new byte[32]}, {"expiry", 1000L}, {"expiry", 31001L},
                {"contractVersion", 2}, {"moduleVersion", 135}, {"session", ""}, {"capability", new byte[31]}, {"installIdHash", null}};
        for (Object[] fault : faults) {
            // Working on a copy keeps the shared reply valid for the next fault.
            Bundle bad = new Bundle(reply);
            // Dispatching on the boxed type stores each key with the Bundle type the validator
            // reads; null matches no instanceof and so goes to putByteArray.
            if (fault[1] instanceof Boolean) bad.putBoolean((String) fault[0], (Boolean) fault[1]);
            else if (fault[1] instanceof Long) bad.putLong((String) fault[0], (Long) fault[1]);
            else if (fault[1] instanceof Integer) bad.putInt((String) fault[0], (Integer) fault[1]);
            else if (fault[1] instanceof String) bad.putString((String) fault[0], (String) fault[1]);
            else bad.putByteArray((String) fault[0], (byte[]) fault[1]);
            // The fault's text becomes the assertion message, naming the field that broke.
            assertFalse(Arrays.toString(fault), PairingClient.isValidResponse(bad, nonce, 1000));
        }
    }
}
