/*
 * Stores the profile list as AES-GCM-encrypted JSON in a private preference, with the key in a
 * 32-byte file in the no-backup directory. Saving serializes every field, encrypts it with a fresh
 * IV and commits synchronously. Loading decrypts, parses and rebuilds the profiles. A value
 * without the "v2." prefix is in the older format: it is decrypted with a key from the Android
 * keystore and rewritten in the new format before parsing. A failed load leaves the stored value
 * and throws ProfileDecryptException. archiveUnreadable then moves that value aside so the next
 * load starts empty.
 */
package app.nas;

import android.content.Context;
import android.content.SharedPreferences;
import android.system.ErrnoException;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileStore
{
    private static final String TAG="NasStore";
    private static final String ALIAS="tv_smb_profiles";
    private static final String PREFERENCES="nas";
    private static final String KEY="profiles";
    private static final String V2="v2.";
    private static final int KEY_BYTES=32;
    /**
     * Passed to GCMParameterSpec, which takes the tag length in bits, so this sets a 128-bit tag.
     */
    private static final int TAG_BYTES=128;

    public final SharedPreferences prefs;
    public final File keyFile;

    public ProfileStore (Context context)
    {
        prefs=context.getSharedPreferences(PREFERENCES,Context.MODE_PRIVATE);
        keyFile=new File(context.getNoBackupFilesDir(),"nas_profiles.key");
    }

    public synchronized ArrayList<NasProfile> loadProfiles ()
    {
        ArrayList<NasProfile> profiles=new ArrayList<>();
        String encrypted=prefs.getString(KEY,null);
        // With nothing saved yet, the result is an empty list and the key file is not touched.
        if(encrypted==null)return profiles;
        try
        {
            String json;
            if(encrypted.startsWith(V2))
            {
                json=decryptV2(encrypted);
            }
            else
            {
                json=decryptLegacy(encrypted);
                // Migration creates the key file if needed and must commit before parsing. If the
                // commit fails, the preference still holds the old-format value.
                String migrated=encrypt(json);
                if(!prefs.edit().putString(KEY,migrated).commit())throw new IllegalStateException("Cannot commit migrated NAS profiles");
                Log.i(TAG,"NAS profiles migrated to reboot-stable app-private key");
            }
            JSONArray array=new JSONArray(json);
            for(int index=0;index<array.length();index++)
            {
                profiles.add(NasProfile.fromJson(array.getJSONObject(index)));
            }
        }
        catch(Exception error)
        {
            Log.e(TAG,"NAS profile decryption failed; encrypted data was preserved",error);
            throw new ProfileDecryptException("Saved NAS profiles cannot be decrypted. Re-enter the connection; existing encrypted data was preserved.",error);
        }
        return profiles;
    }

    /**
     * Replaces the whole stored list; an empty list is stored as an encrypted "[]". The first save
     * creates the key file through encrypt.
     */
    public void saveProfiles (ArrayList<NasProfile> profiles)
            throws ErrnoException,IOException,InvalidKeyException,NoSuchAlgorithmException,
            BadPaddingException,IllegalBlockSizeException,NoSuchPaddingException,JSONException
    {
        JSONArray array=new JSONArray();
        for(NasProfile profile:profiles)
        {
            array.put(new JSONObject()
                    .put("name",profile.name)
                    .put("host",profile.host)
                    .put("share",profile.share)
                    .put("version",profile.version)
                    .put("anonymous",profile.anonymous)
                    .put("domain",profile.domain)
                    .put("user",profile.user)
                    .put("password",profile.password));
        }
        // commit is synchronous and reports failure, so a failed write surfaces as an exception
        // instead of being lost.
        if(!prefs.edit().putString(KEY,encrypt(array.toString())).commit())
        {
            throw new IllegalStateException("Cannot save NAS profiles");
        }
    }

    /**
     * In one commit, copies the stored value to "profiles_unreadable" and removes it from the main
     * key, so the next load returns an empty list. Any earlier archive is overwritten, and nothing
     * happens when no value is stored.
     */
    public synchronized void archiveUnreadable ()
    {
        String encrypted=prefs.getString(KEY,null);
        if(encrypted==null)return;
        if(!prefs.edit().putString("profiles_unreadable",encrypted).remove(KEY).commit())
        {
            throw new IllegalStateException("Cannot archive unreadable NAS profiles");
        }
        Log.w(TAG,"Unreadable NAS ciphertext archived after explicit user confirmation");
    }

    public String encrypt (String json)
            throws ErrnoException,IOException,InvalidKeyException,
            NoSuchAlgorithmException,BadPaddingException,IllegalBlockSizeException,
            NoSuchPaddingException
    {
        Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");
        // With no parameters given, the cipher picks a random IV, which is read back through
        // getIV.
        cipher.init(Cipher.ENCRYPT_MODE,loadKey(true));
        byte[] encrypted=cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
        // The envelope is "v2.", then the Base64 IV, ".", and the Base64 ciphertext with its tag.
        // decryptV2 splits it back apart.
        return V2+android.util.Base64.encodeToString(cipher.getIV(),android.util.Base64.NO_WRAP)+"."+android.util.Base64.encodeToString(encrypted,android.util.Base64.NO_WRAP);
    }

    public String decryptV2 (String envelope)
            throws ErrnoException,IOException,InvalidAlgorithmParameterException,InvalidKeyException,
            NoSuchAlgorithmException,BadPaddingException,IllegalBlockSizeException,NoSuchPaddingException
    {
        // Base64 output never contains '.', so a well-formed envelope splits into exactly two
        // parts at the first dot.
        String[] parts=envelope.substring(V2.length()).split("\\.",2);
        if(parts.length!=2)throw new IllegalArgumentException("Invalid NAS profile envelope");
        Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");
        // loadKey(false) throws instead of creating a key, since a new key could not open existing
        // data.
        cipher.init(Cipher.DECRYPT_MODE,loadKey(false),
                new GCMParameterSpec(TAG_BYTES,android.util.Base64.decode(parts[0],android.util.Base64.NO_WRAP)));
        return new String(cipher.doFinal(android.util.Base64.decode(parts[1],android.util.Base64.NO_WRAP)),
                StandardCharsets.UTF_8);
    }

    /**
     * Reads the older format: IV and ciphertext in Base64, joined by a dot with no prefix, and
     * opened with the keystore key under ALIAS.
     */
    public static String decryptLegacy (String envelope)
            throws IOException,InvalidAlgorithmParameterException,InvalidKeyException,
            KeyStoreException,NoSuchAlgorithmException,
            UnrecoverableEntryException,CertificateException,BadPaddingException,IllegalBlockSizeException,
            NoSuchPaddingException
    {
        String[] parts=envelope.split("\\.",2);
        if(parts.length!=2)throw new IllegalArgumentException("Invalid legacy NAS profile envelope");
        KeyStore keyStore=KeyStore.getInstance("AndroidKeyStore");
        // The Android keystore must be loaded before any entry can be looked up.
        keyStore.load(null);
        if(!keyStore.containsAlias(ALIAS))
        {
            throw new IllegalStateException("Legacy NAS profile key is missing");
        }
        // An entry under ALIAS that is not a secret-key entry makes this cast throw, and
        // loadProfiles wraps that like any other failure.
        SecretKey key=((KeyStore.SecretKeyEntry)keyStore.getEntry(ALIAS,null)).getSecretKey();
        Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE,key,
                new GCMParameterSpec(TAG_BYTES,android.util.Base64.decode(parts[0],android.util.Base64.NO_WRAP)));
        return new String(cipher.doFinal(android.util.Base64.decode(parts[1],android.util.Base64.NO_WRAP)),
                StandardCharsets.UTF_8);
    }

    /**
     * An existing key file must hold exactly 32 bytes. Without the file, create false throws, and
     * create true writes a new random key.
     */
    public SecretKeySpec loadKey (boolean create) throws ErrnoException,IOException
    {
        if(keyFile.isFile())
        {
            byte[] key=Files.readAllBytes(keyFile.toPath());
            if(key.length!=KEY_BYTES)throw new IllegalStateException("Invalid NAS profile key length");
            return new SecretKeySpec(key,"AES");
        }
        if(!create)throw new IllegalStateException("NAS profile key is missing");
        File directory=keyFile.getParentFile();
        if(directory==null||(!directory.isDirectory()&&!directory.mkdirs()))
        {
            throw new IllegalStateException("Cannot create NAS key directory");
        }
        byte[] key=new byte[KEY_BYTES];
        new SecureRandom().nextBytes(key);
        // The key goes to a temporary file that is synced and then atomically renamed. The key
        // file therefore either does not exist yet or holds all 32 bytes.
        File temp=new File(directory,keyFile.getName()+".new");
        try(FileOutputStream output=new FileOutputStream(temp,false))
        {
            output.write(key);
            output.getFD().sync();
        }
        // Mode 0600 is octal: read and write for the owning user only.
        android.system.Os.chmod(temp.getAbsolutePath(),0600);
        Files.move(temp.toPath(),keyFile.toPath(),StandardCopyOption.ATOMIC_MOVE);
        android.system.Os.chmod(keyFile.getAbsolutePath(),0600);
        return new SecretKeySpec(key,"AES");
    }
}
