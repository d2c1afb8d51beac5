/*
 * Robolectric tests of how MainActivity and ProfileStore handle saved NAS profiles, each checking
 * both the rows on screen and the raw 'profiles' preference. Every call builds a new ProfileStore,
 * so each save and load goes back to the 'nas' preferences and the key file rather than to state
 * held in one object. The tests cover the empty hint, one row per profile, opening by current
 * index, confirmed delete, an unreadable v2 value that is archived only after confirmation,
 * migration from a value sealed under an AndroidKeyStore key, and the key-file, URL and JSON
 * default rules.
 */
package info.syvolix.tvsmbmanager;

import static info.syvolix.tvsmbmanager.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import app.nas.NasProfile;
import app.nas.ProfileDecryptException;
import app.nas.ProfileStore;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.AndroidKeyStoreStandIn;

/** Saved NAS profiles: list, open, delete, an unreadable store, and the legacy Keystore migration. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    private static final NasProfile HOME = new NasProfile("Home", "nas.local", "/media/", "SMB2", false, "WG", "u", "p");
    private static final NasProfile GUEST = new NasProfile("", "smb://h2/", "s2", "AUTO", true, "", "", "");
    private static final String HOME_ROW = "Home  •  smb://nas.local/media/", GUEST_ROW = "smb://h2/s2/";

    /**
     * This is the preferences file ProfileStore writes to, read directly so the tests can inspect
     * or plant the raw 'profiles' string.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("nas", Context.MODE_PRIVATE);
    }

    private static ProfileStore store() {
        return new ProfileStore(RuntimeEnvironment.getApplication());
    }

    /**
     * saveProfiles replaces the whole stored list and takes an ArrayList, so the varargs are
     * copied into one.
     */
    private static void save(NasProfile... profiles) throws Exception {
        store().saveProfiles(new ArrayList<>(Arrays.asList(profiles)));
    }

    @Test
    public void listShowsHintOrOneButtonEachAndSavedProfilesLoadBackEqualFromAnEnvelope() throws Exception {
        MainActivity main = mainScreen();
        // With nothing saved, the container holds only the no_nas_yet hint.
        assertEquals(Arrays.asList(string(R.string.no_nas_yet)), texts(main.profileContainer));
        save(HOME, GUEST);
        String stored = prefs().getString("profiles", "");
        // The stored value starts with 'v2.' and does not contain the host as plain text, so the
        // list is not kept as readable JSON.
        assertTrue(stored.startsWith("v2.") && !stored.contains("nas.local"));
        ArrayList<NasProfile> profiles = store().loadProfiles();
        NasProfile loaded = profiles.get(0);
        // All eight fields come back unchanged; comparing them as one list makes a single failure
        // show every mismatch.
        assertEquals(Arrays.asList(HOME.name, HOME.host, HOME.share, HOME.version, HOME.anonymous, HOME.domain, HOME.user, HOME.password),
                Arrays.asList(loaded.name, loaded.host, loaded.share, loaded.version, loaded.anonymous, loaded.domain, loaded.user, loaded.password));
        assertTrue(profiles.get(1).anonymous);
        // Reloading after the outside save gives one row per profile, in saved order.
        main.loadProfiles();
        assertEquals(Arrays.asList(HOME_ROW, GUEST_ROW), texts(main.profileContainer));
    }

    @Test
    public void openStartsTheBrowserAtTheCurrentIndexAndDeleteRemovesOnlyTheConfirmedProfile() throws Exception {
        save(HOME, GUEST);
        MainActivity main = mainScreen();
        // GUEST is the second of two rows, so the browser is started with extra 'profile' 1.
        find(main.profileContainer, GUEST_ROW).performClick();
        Intent browse = shadowOf(main).getNextStartedActivity();
        assertEquals(NasBrowserActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals(1, browse.getIntExtra("profile", -1));

        // The store now holds only GUEST while the screen still shows both rows.
        save(GUEST);
        find(main.profileContainer, GUEST_ROW).performClick();
        // GUEST now opens at index 0, so the extra is looked up at click time and is not the
        // position the row was drawn at.
        assertEquals(0, shadowOf(main).getNextStartedActivity().getIntExtra("profile", -1));
        // HOME's row is still shown but gone from the store, so the click shows
        // main_profile_missing and starts no activity.
        find(main.profileContainer, HOME_ROW).performClick();
        assertEquals(string(R.string.main_profile_missing), message());
        assertNull(shadowOf(main).getNextStartedActivity());

        save(HOME, GUEST);
        // A long click asks for confirmation with the profile's URL as the message, and nothing is
        // deleted until it is confirmed (2 profiles still stored).
        find(main.profileContainer, HOME_ROW).performLongClick();
        assertEquals("smb://nas.local/media/", message());
        assertEquals(2, store().loadProfiles().size());
        // After confirming, only HOME is removed from the store, and the list redraws with GUEST
        // alone.
        confirm();
        assertEquals(Arrays.asList(GUEST_ROW), texts(main.profileContainer));
        assertEquals(GUEST_ROW, store().loadProfiles().get(0).buildSmbUrl());
    }

    @Test
    public void unreadableStoreIsKeptUntilConfirmedThenArchivedAndTheAddDialogOpens() throws Exception {
        save(HOME);
        // With the key file gone, loading throws ProfileDecryptException rather than returning an
        // empty list, and no new key file is written in its place.
        store().keyFile.delete();
        assertThrows(ProfileDecryptException.class, () -> store().loadProfiles());
        assertFalse(store().keyFile.exists());

        // This plants a hand-made value with the v2 prefix that the store cannot read.
        prefs().edit().putString("profiles", "v2.AAAA.BBBB").commit();
        MainActivity main = mainScreen();
        // The screen shows the decrypt error and a retry button instead of the empty hint.
        assertEquals(Arrays.asList(string(R.string.profile_decrypt_error), string(R.string.retry_profiles)), texts(main.profileContainer));
        find(main.profileContainer, string(R.string.retry_profiles)).performClick();
        assertEquals(string(R.string.tv_remove_nas_message), message());
        // Retry only asks for confirmation with tv_remove_nas_message; the stored value is
        // untouched until it is confirmed.
        assertEquals("v2.AAAA.BBBB", prefs().getString("profiles", null));
        confirm();
        // On confirm the raw value moves unchanged to 'profiles_unreadable' and 'profiles' is
        // removed, so the data is set aside rather than dropped.
        assertEquals("v2.AAAA.BBBB", prefs().getString("profiles_unreadable", null));
        assertFalse(prefs().contains("profiles"));
        assertEquals(Arrays.asList(string(R.string.no_nas_yet)), texts(main.profileContainer));
        // The list then shows the empty hint and the add-NAS dialog opens straight away.
        assertEquals(string(R.string.add_nas), shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void legacyKeystoreValueIsMigratedToTheFileKeyAndListed() throws Exception {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreStandIn());
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey key = generator.generateKey();
        // An AES-256 key is stored under the alias tv_smb_profiles, which the migration reads.
        keyStore.setKeyEntry("tv_smb_profiles", key, null, null);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // The JSON has only name, host and share, so the version is left for the defaults to fill.
        byte[] sealed = cipher.doFinal("[{\"name\":\"Old\",\"host\":\"old.local\",\"share\":\"s\"}]".getBytes(StandardCharsets.UTF_8));
        // This is the legacy layout: the base64 GCM IV, a dot and the base64 ciphertext, with no
        // 'v2.' prefix.
        prefs().edit().putString("profiles", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + "."
                + Base64.encodeToString(sealed, Base64.NO_WRAP)).commit();

        MainActivity main = mainScreen();
        // Opening the screen decrypts with the Keystore key and lists the old profile.
        assertEquals(Arrays.asList("Old  •  smb://old.local/s/"), texts(main.profileContainer));
        // The same start rewrites the value as a v2 envelope.
        assertTrue(prefs().getString("profiles", "").startsWith("v2."));
        Security.removeProvider("AndroidKeyStore");
        // With the provider removed, the list still loads, so after migration only the file key is
        // needed; the missing version defaults to AUTO.
        assertEquals("AUTO", store().loadProfiles().get(0).version);
    }

    @Test
    public void keyFileUrlAndJsonDefaultsRules() throws Exception {
        ProfileStore store = store();
        store.keyFile.getParentFile().mkdirs();
        Files.write(store.keyFile.toPath(), new byte[16]);
        // A 16-byte key file is rejected with IllegalStateException and left in place at its
        // original length rather than replaced.
        assertThrows(IllegalStateException.class, () -> store.loadKey(true));
        assertEquals(16, store.keyFile.length());
        store.keyFile.delete();
        // With no file, loadKey(true) and then loadKey(false) give the same key bytes, and the
        // file holds 32 bytes.
        assertArrayEquals(store.loadKey(true).getEncoded(), store.loadKey(false).getEncoded());
        assertEquals(32, store.keyFile.length());

        assertEquals("smb://nas/a/b/", new NasProfile("", "smb://nas//", "//a/b//", "", false, "", "", "").buildSmbUrl());
        // An empty JSON object gives empty strings, version AUTO and anonymous false.
        NasProfile empty = NasProfile.fromJson(new JSONObject());
        assertEquals(Arrays.asList("", "", "", "AUTO", false, "", "", ""), Arrays.asList(empty.name, empty.host, empty.share,
                empty.version, empty.anonymous, empty.domain, empty.user, empty.password));
    }
}
