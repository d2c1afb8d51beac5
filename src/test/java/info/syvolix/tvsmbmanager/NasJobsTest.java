/*
 * Runs the NAS features end to end against a local Samba server, whose root and login come from
 * SMB_TEST_ROOT, SMB_TEST_USER and SMB_TEST_PASSWORD, with Robolectric standing in for the Android
 * side. The tests add a profile through the main screen's dialog, browse a share in
 * NasBrowserActivity, pick a video player and read a file through CacheFileProvider's stream URIs.
 * Requests go through PairingClient, so tests grant the operation they need with pair, or clear it
 * to see the refusal. After each click, settle drains the executor so the SMB work has finished
 * before anything is checked.
 */
package info.syvolix.tvsmbmanager;

import static info.syvolix.tvsmbmanager.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import app.nas.NasProfile;
import app.nas.PairingClient;
import app.nas.ProfileStore;
import app.nas.SmbEntry;
import app.nas.SmbSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import standins.ProxyFileDescriptorStandIn;

/** The NAS jobs against the local Samba: add a profile, browse, play, stream. */
@RunWith(RobolectricTestRunner.class)
public class NasJobsTest {
    /**
     * Opens the add-NAS dialog and fills in host and path; the form is taken as the parent of the
     * host field, so later lookups stay inside this dialog.
     */
    private static View addDialog(MainActivity main, String host, String path) {
        find(root(main), string(R.string.main_add_nas)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View form = (View) find(dialog().getWindow().getDecorView(), string(R.string.field_host_hint)).getParent();
        type(form, R.string.field_host_hint, host);
        type(form, R.string.field_path_hint, path);
        return form;
    }

    private static void type(View form, int hint, String text) {
        ((EditText) find(form, string(hint))).setText(text);
    }

    @Test
    public void addProfileVerifiesOverSmbSavesEncryptedAndReportsFailures() throws Exception {
        MainActivity main = mainScreen();
        File dir = folder("private");
        file(dir, "a.txt", new byte[3]);
        new File(dir, "sub").mkdir();

        // An empty host must be rejected at once with a message, and the dialog stays open.
        View form = addDialog(main, "", "private/x");
        AlertDialog add = dialog();
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(string(R.string.server_name_host_required), message());
        assertTrue(add.isShowing());

        form = addDialog(main, "127.0.0.1", "private/" + dir.getName());
        add = dialog();
        type(form, R.string.field_password, USER);
        type(form, R.string.field_domain_optional, "wrong");
        ((Spinner) ((ViewGroup) form).getChildAt(3)).setSelection(1);
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The save button stays disabled while the verification runs on the executor.
        assertFalse(add.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        settle(main.executor);
        // A wrong domain makes the SMB login fail; the message names the exception class, and the
        // dialog stays open with its save button restored.
        assertTrue(message(), message().startsWith(string(R.string.credential_store_failed, "SmbAuthException", "")));
        assertTrue(add.isShowing() && add.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertEquals(string(R.string.save), add.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        type(form, R.string.field_domain_optional, PASSWORD);
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(main.executor);
        assertFalse(add.isShowing());
        assertEquals("NAS", shadowOf(dialog()).getTitle().toString());
        // The success dialog lists the share's entries, folders with a trailing slash, in whatever
        // order the server returns them.
        assertTrue(message().endsWith("\n\na.txt\nsub/\n") || message().endsWith("\n\nsub/\na.txt\n"));
        // The saved profile must read back through ProfileStore with each field intact.
        NasProfile saved = new ProfileStore(main).loadProfiles().get(0);
        assertEquals(Arrays.asList("127.0.0.1", "private/" + dir.getName(), "SMB3", USER, PASSWORD, ""),
                Arrays.asList(saved.host, saved.share, saved.version, saved.user, saved.password, saved.domain));

        File guestDir = folder("share");
        form = addDialog(main, "127.0.0.1", "share/" + guestDir.getName());
        type(form, R.string.field_name_optional, "Guest NAS");
        // The guest option makes the profile anonymous, and the optional name becomes the result
        // dialog's title.
        find(form, string(R.string.guest)).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(main.executor);
        assertEquals("Guest NAS", shadowOf(dialog()).getTitle().toString());
        assertTrue(new ProfileStore(main).loadProfiles().get(1).anonymous);
    }

    /**
     * Saves the profile as the only one, so index 0 in the intent selects it, then opens the
     * browser with its first listing finished.
     */
    private static NasBrowserActivity browse(NasProfile profile) throws Exception {
        new ProfileStore(RuntimeEnvironment.getApplication()).saveProfiles(new ArrayList<>(Arrays.asList(profile)));
        NasBrowserActivity browser = Robolectric.buildActivity(NasBrowserActivity.class, new Intent().putExtra("profile", 0)).setup().get();
        settle(browser.executor);
        return browser;
    }

    @Test
    public void browseListsOpensGoesUpCreatesDeletesAndShowsErrors() throws Exception {
        File dir = folder("private");
        file(dir, "b.bin", new byte[2048]);
        file(dir, "A.txt", new byte[5]);
        new File(dir, "Zdir").mkdir();
        new File(dir, "Zdir").setWritable(true, false);
        // With no pairing, the browser shows authorization_failed, and confirming it finishes the
        // activity.
        PairingClient.authorizedUntil = 0;
        NasBrowserActivity browser = browse(profile(dir, "AUTO", false));
        assertEquals(string(R.string.authorization_failed), message());
        confirm();
        assertTrue(browser.isFinishing());

        pair("nas.browse");
        browser = browse(profile(dir, "AUTO", false));
        // Folders come first, and sizes are shown in B or KB, 2048 bytes as 2 KB.
        assertEquals(Arrays.asList("📁  Zdir", "▶  A.txt  •  5 B", "▶  b.bin  •  2 KB"), texts(browser.listContainer));
        find(browser.listContainer, "📁  Zdir").performClick();
        settle(browser.executor);
        // Opening a folder appends its name and a slash to currentPath; an empty folder shows a
        // single notice row.
        assertEquals("Zdir/", browser.currentPath);
        assertEquals(Arrays.asList(string(R.string.browser_empty_notice)), texts(browser.listContainer));
        // In a subfolder, the play_folder button goes up one level, back to the three root
        // entries.
        find(root(browser), string(R.string.play_folder)).performClick();
        settle(browser.executor);
        assertEquals(3, texts(browser.listContainer).size());

        // The smb_root button opens the new-folder dialog; the name is trimmed and the slash
        // dropped, so " new/er " creates newer.
        find(root(browser), string(R.string.smb_root)).performClick();
        ((EditText) find(dialog().getWindow().getDecorView(), string(R.string.nas_folder))).setText(" new/er ");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(browser.executor);
        assertTrue(new File(dir, "newer").isDirectory());
        assertEquals("📁  newer", texts(browser.listContainer).get(0));

        // A long press asks to delete and shows the file name; confirming deletes the file on the
        // share and reloads the listing.
        find(browser.listContainer, "▶  A.txt  •  5 B").performLongClick();
        assertEquals("A.txt", message());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(browser.executor);
        assertFalse(new File(dir, "A.txt").exists());
        // newer sorting before Zdir shows that names are compared without regard to case.
        assertEquals(Arrays.asList("📁  newer", "📁  Zdir", "▶  b.bin  •  2 KB"), texts(browser.listContainer));

        // A path missing on the share turns into an error row that names the exception class.
        browser.currentPath = "missing/";
        browser.loadListing();
        settle(browser.executor);
        assertTrue(texts(browser.listContainer).get(0).startsWith("Error (SmbException): "));
        // At the root, the same button finishes the browser instead of going up.
        browser.currentPath = "";
        find(root(browser), string(R.string.play_folder)).performClick();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void playOffersPreferredAndResolvingPlayersAndLaunchesWithReadGrant() throws Exception {
        pair("nas.browse");
        File dir = folder("share");
        file(dir, "clip.mp4", new byte[10]);
        NasBrowserActivity browser = browse(profile(dir, "AUTO", true));
        // With no player installed, tapping a video shows the no-player dialog.
        find(browser.listContainer, "▶  clip.mp4  •  10 B").performClick();
        assertEquals(string(R.string.browser_no_player_title), shadowOf(dialog()).getTitle().toString());

        ShadowPackageManager packages = shadowOf(browser.getPackageManager());
        packages.addActivityIfNotPresent(NasBrowserActivity.PLAYER_COMPONENTS[0]).exported = true;
        ComponentName other = new ComponentName("org.example.player", "org.example.player.Play");
        for (ComponentName player : new ComponentName[] {other, new ComponentName("com.mxtech.videoplayer.pro", "com.mxtech.Play")}) {
            packages.addActivityIfNotPresent(player).exported = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW, "video/*");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            packages.addIntentFilterForActivity(player, filter);
        }
        find(browser.listContainer, "▶  clip.mp4  •  10 B").performClick();
        assertEquals(2, shadowOf(dialog()).getItems().length);
        // Picking the second entry must launch org.example.player with the video/mp4 type, a
        // stream URI for the file and a read grant.
        shadowOf(dialog()).clickOnItem(1);
        Intent started = shadowOf(browser).getNextStartedActivity();
        assertEquals(other, started.getComponent());
        assertEquals("video/mp4", started.getType());
        // The URI path starts with "stream" and ends with the file name.
        assertEquals(Arrays.asList("stream", "clip.mp4"), Arrays.asList(started.getData().getPathSegments().get(0), started.getData().getLastPathSegment()));
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    @Config(shadows = ProxyFileDescriptorStandIn.class)
    public void providerServesReadOnlyStreamsAndDropsEndedOrExpiredSessions() throws Exception {
        pair("nas.browse");
        File dir = folder("private");
        // Seeded random bytes make the byte-for-byte comparison reproducible.
        byte[] data = new byte[200_000];
        new Random(7).nextBytes(data);
        file(dir, "movie.mp4", data);
        NasProfile profile = profile(dir, "AUTO", false);
        SmbEntry entry = new SmbEntry("movie.mp4", "movie.mp4", false, data.length, 0);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Each streamUri call yields a new token, the URI's second path segment, which keys an
        // entry in SESSIONS.
        Uri uri = CacheFileProvider.streamUri(profile, entry);
        String token = uri.getPathSegments().get(1);

        // getType answers from the file name without the stream pairing, but opening needs
        // nas.stream; nas.browse alone is refused.
        assertEquals("video/mp4", resolver.getType(uri));
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, "r"));
        pair("nas.stream");
        // The query reports the display name and size of the entry given to streamUri.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("movie.mp4", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(data.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        // Reading through the descriptor must return the file's exact bytes.
        try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "r")) {
            assertArrayEquals(data, new FileInputStream(descriptor.getFileDescriptor()).readAllBytes());
        }
        assertTrue(CacheFileProvider.SESSIONS.containsKey(token));
        // Advancing the main looper by 61 seconds must remove the session that was read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(CacheFileProvider.SESSIONS.containsKey(token));

        Uri expired = CacheFileProvider.streamUri(profile, entry);
        // Both the dropped token and an unknown token are refused.
        for (Uri refused : new Uri[] {uri, CacheFileProvider.streamUri(profile, entry).buildUpon().path("stream/nope/x").build()})
            assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(refused, "r"));
        // Write mode is refused even for a fresh session.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(expired, "w"));
        // Once its session is gone, the old URI's type falls back to application/octet-stream.
        assertEquals("application/octet-stream", resolver.getType(uri));
        // Setting expiryMillis one millisecond in the past by reflection makes the fresh session
        // count as expired: it can no longer be opened, and query returns null.
        Field expiry = SmbSession.class.getField("expiryMillis");
        expiry.setAccessible(true);
        expiry.setLong(CacheFileProvider.SESSIONS.get(expired.getPathSegments().get(1)), System.currentTimeMillis() - 1);
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(expired, "r"));
        assertNull(resolver.query(expired, null, null, null, null));
    }
}
