package info.syvolix.tvsmbmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.nas.NasProfile;
import app.nas.PairingClient;
import app.nas.ProviderResponse;
import app.nas.StatusUpdateTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Shared steps of the tests: the app's screens, their texts and clicks, and the local Samba share. */
final class Harness {
    static final String USER = System.getenv("SMB_TEST_USER"), PASSWORD = System.getenv("SMB_TEST_PASSWORD");
    static int folders;
    static ActivityController<MainActivity> controller;

    /** Starts MainActivity as Android does and lets the (failing) pairing check finish. */
    static MainActivity start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        settle(main.executor);
        return main;
    }

    /** The main screen, built from an ok ui.main reply as PROJECT.md says. */
    static MainActivity mainScreen() throws Exception {
        MainActivity main = start();
        main.runOnUiThread(new StatusUpdateTask(main, ok("", new Bundle()), 1));
        settle(main.executor);
        return main;
    }

    static ProviderResponse ok(String result, Bundle extras) {
        return new ProviderResponse(true, "", result, extras);
    }

    static void pair(String operation) {
        PairingClient.authorizedOperation = operation;
        PairingClient.authorizedUntil = SystemClock.elapsedRealtime() + 3_600_000L;
    }

    /** Lets the executor and the main looper run until both are idle. */
    static void settle(ExecutorService executor) throws Exception {
        for (int round = 0; round < 4; round++) {
            executor.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** The first TextView (button, field) whose text or hint is the given one. */
    static <T extends View> T find(View view, String text) {
        if (view instanceof TextView && (text.equals(((TextView) view).getText().toString())
                || text.equals(String.valueOf(((TextView) view).getHint())))) return (T) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses the latest dialog's positive button and runs what that posts. */
    static void confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message() {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    /** A new folder in the Samba share ("share" for guests, "private" for the user), writable by all. */
    static File folder(String share) throws Exception {
        File dir = new File(System.getenv("SMB_TEST_ROOT"), (share.equals("share") ? "share/" : "private-share/") + "t" + (++folders) + "-" + System.nanoTime());
        dir.mkdirs();
        dir.setWritable(true, false);
        return dir;
    }

    static File file(File dir, String name, byte[] data) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        file.setWritable(true, false);
        return file;
    }

    static NasProfile profile(File dir, String version, boolean anonymous) {
        return new NasProfile("", "127.0.0.1", (anonymous ? "share/" : "private/") + dir.getName(), version, anonymous, "", anonymous ? "" : USER, anonymous ? "" : PASSWORD);
    }
}
