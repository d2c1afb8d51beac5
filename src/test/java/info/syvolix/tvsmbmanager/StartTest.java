/*
 * Robolectric test of what MainActivity does at start-up: a one-time cleanup of the stream cache
 * driven by the app's last update time, the start screen's connection and pairing error, and a
 * retry that runs the check again on main.executor.
 */
package info.syvolix.tvsmbmanager;

import static info.syvolix.tvsmbmanager.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startRemovesStaleCacheOnceShowsStartAndPairingErrorAndRetryChecksAgain() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The last update time is set to 2,000,000,000,000 ms; cached files modified before it are
        // removed and newer ones are kept.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime = 2_000_000_000_000L;
        File cache = new File(app.getCacheDir(), "smb/a");
        cache.mkdirs();
        File stale = file(cache, "old.bin", new byte[10]), fresh = file(cache, "new.bin", new byte[10]);
        stale.setLastModified(1_000_000_000_000L);
        fresh.setLastModified(2_100_000_000_000L);

        MainActivity main = start();
        assertFalse(stale.exists());
        assertTrue(fresh.exists());
        // The cleanup records its marker in the 'maintenance' preferences.
        assertTrue(main.getSharedPreferences("maintenance", 0).getBoolean("stream_cache_cleanup_132", false));
        List<String> error = texts(root(main));
        assertTrue(error.contains(string(R.string.connection_failed)));
        // The error text joins server_requires_play and nas_pairing_self_invalid with a blank
        // line.
        assertTrue(error.contains(string(R.string.server_requires_play) + "\n\n" + string(R.string.nas_pairing_self_invalid)));

        View retry = find(root(main), string(R.string.retry));
        retry.performClick();
        // While the check runs, the retry button gives way to the in-progress text.
        assertEquals(string(R.string.tv_push_in_progress), texts(root(main)).get(1));
        assertNull(find(root(main), string(R.string.retry)));
        settle(main.executor);
        // Once the executor has settled, the retry button is back.
        assertNotNull(find(root(main), string(R.string.retry)));

        // The marker is set: a second start removes nothing.
        File later = file(cache, "later.bin", new byte[1]);
        // later.bin is also older than the update time, so only the marker keeps it.
        later.setLastModified(1_000_000_000_000L);
        start();
        assertTrue(later.exists());
    }
}
