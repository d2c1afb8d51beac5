/*
 * Opens SMB connections for a NasProfile and performs one remote operation per call: listing
 * shares or folders, renaming, creating a folder, uploading, downloading, deleting, or opening a
 * random-access reader. Each call builds its own context from timeout properties, the profile's
 * version and its credentials. The target URL is formed by appending a relative path, with its
 * leading slashes removed, to buildSmbUrl(). SmbFile objects are closed by try-with-resources before
 * the method returns, except in openStream, where remote is handed to the returned SmbFileReader.
 * The static initializer must succeed before any method can run.
 */
package app.nas;

import jcifs.CIFSContext;
import jcifs.CIFSException;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.context.CIFSContextCredentialWrapper;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;
import jcifs.smb.SmbRandomAccessFile;
import jcifs.util.Crypto;

import info.syvolix.tvsmbmanager.SyvolixMd4Provider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

public abstract class SmbUtils {

    // Installs the MD4 provider once; a second registration is rejected.
    static {
        try {
            SyvolixMd4Provider provider = new SyvolixMd4Provider();
            // The self-check runs before the duplicate test in initProvider, so a provider that
            // fails it is never installed.
            provider.verifyKnownAnswer();
            Crypto.initProvider(provider);
        } catch (Exception e) {
            // Any failure, including a duplicate registration, becomes
            // ExceptionInInitializerError, so SmbUtils fails to load and every later use of the
            // class throws NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Timeouts are in milliseconds: 8000 for response and connect, and 15000 for socket reads. An
     * anonymous profile uses withAnonymousCredentials() with no credentials; otherwise the domain,
     * user and password are wrapped around the same base.
     */
    public static CIFSContextCredentialWrapper createContext(NasProfile profile) throws CIFSException {
        java.util.Properties props = new java.util.Properties();
        props.setProperty("jcifs.smb.client.responseTimeout", "8000");
        props.setProperty("jcifs.smb.client.soTimeout", "15000");
        props.setProperty("jcifs.smb.client.connTimeout", "8000");
        applySmbVersion(props, profile.version);
        BaseContext base = new BaseContext(new PropertyConfiguration(props));
        CIFSContext ctx = profile.anonymous
                ? base.withAnonymousCredentials()
                : new CIFSContextCredentialWrapper(base, new NtlmPasswordAuthenticator(profile.domain, profile.user, profile.password));
        return (CIFSContextCredentialWrapper) ctx;
    }

    /**
     * Builds its own context instead of calling createContext and uses a shorter 10000 ms socket
     * timeout. Each name ends in "/" when it passes the same folder test as listDirectory.
     */
    public static ArrayList<String> listRoot(NasProfile profile) throws CIFSException, MalformedURLException {
        java.util.Properties props = new java.util.Properties();
        props.setProperty("jcifs.smb.client.responseTimeout", "8000");
        props.setProperty("jcifs.smb.client.soTimeout", "10000");
        props.setProperty("jcifs.smb.client.connTimeout", "8000");
        applySmbVersion(props, profile.version);
        BaseContext base = new BaseContext(new PropertyConfiguration(props));
        CIFSContext ctx = profile.anonymous
                ? base.withAnonymousCredentials()
                : new CIFSContextCredentialWrapper(base, new NtlmPasswordAuthenticator(profile.domain, profile.user, profile.password));
        ArrayList<String> result = new ArrayList<>();
        String url = profile.buildSmbUrl();
        try (SmbFile dir = new SmbFile(url, ctx)) {
            SmbFile[] files = dir.listFiles();
            for (SmbFile file : files) {
                // getName() already ends folders and shares with "/", so nothing is added to it.
                result.add(file.getName());
                file.close();
                // The size check comes after the add, so the 100th name is kept and the loop stops
                // there.
                if (result.size() >= 100) break;
            }
        }
        return result;
    }

    /**
     * Paths in the result are relative to the profile root, and the list is ordered by
     * FileEntryComparator. A null relativePath becomes "" and lists the root itself.
     */
    public static ArrayList<SmbEntry> listDirectory(NasProfile profile, String relativePath)
            throws CIFSException, MalformedURLException {
        ArrayList<SmbEntry> result = new ArrayList<>();
        CIFSContextCredentialWrapper ctx = createContext(profile);
        try (SmbFile dir = new SmbFile(
                new StringBuilder().append(profile.buildSmbUrl()).append(stripLeadingSlashes(relativePath)).toString(), ctx)) {
            SmbFile[] files = dir.listFiles();
            for (SmbFile file : files) {
                // Trailing slashes are removed from the name, so "Movies/" becomes "Movies". The
                // slash is added back only to path: relativePath "/media/" gives path
                // "media/Movies/".
                String name = file.getName().replaceAll("/+$", "");
                boolean isDir = file.isDirectory();
                String path = new StringBuilder().append(stripLeadingSlashes(relativePath)).append(name).append(isDir ? "/" : "").toString();
                long size = isDir ? 0L : file.length();
                long lastModified = file.lastModified();
                result.add(new SmbEntry(name, path, isDir, size, lastModified));
                file.close();
            }
        }
        result.sort(new FileEntryComparator());
        return result;
    }

    /**
     * Both objects share one context and are closed in reverse order, whether renameTo(target)
     * returns or throws.
     */
    public static void renameRemote(NasProfile profile, String oldPath, String newPath)
            throws CIFSException, MalformedURLException {
        CIFSContextCredentialWrapper ctx = createContext(profile);
        try (SmbFile source = new SmbFile(
                     new StringBuilder().append(profile.buildSmbUrl()).append(oldPath.replaceAll("^/+", "")).toString(), ctx);
             SmbFile target = new SmbFile(
                     new StringBuilder().append(profile.buildSmbUrl()).append(stripLeadingSlashes(newPath)).toString(), ctx)) {
            source.renameTo(target);
        }
    }

    public static void createDirectory(NasProfile profile, String path) throws CIFSException, MalformedURLException {
        CIFSContextCredentialWrapper ctx = createContext(profile);
        try (SmbFile dir = new SmbFile(
                     new StringBuilder().append(profile.buildSmbUrl()).append(stripLeadingSlashes(path)).toString(), ctx)) {
            dir.mkdir();
        }
    }

    /**
     * Copies in 262144-byte (256 KiB) chunks until read returns -1. The local stream and the
     * SmbFileOutputStream are closed before remote.
     */
    public static void uploadFile(NasProfile profile, String path, File file) throws IOException {
        CIFSContextCredentialWrapper ctx = createContext(profile);
        try (SmbFile remote = new SmbFile(new StringBuilder().append(profile.buildSmbUrl()).append(stripLeadingSlashes(path)).toString(), ctx)) {
            try (FileInputStream input = new FileInputStream(file);
                 SmbFileOutputStream output = new SmbFileOutputStream(remote)) {
                byte[] buffer = new byte[262144];
                int n;
                while ((n = input.read(buffer)) >= 0) {
                    output.writeDirect(buffer, 0, n, 0);
                }
            }
        }
    }

    public static void downloadFile(NasProfile profile, String path, File file) throws IOException {
        CIFSContextCredentialWrapper ctx = createContext(profile);
        File parent = file.getParentFile();
        // Missing local folders are created first. The result of mkdirs is not checked, so a
        // failure surfaces as the exception from FileOutputStream.
        if (parent != null) parent.mkdirs();
        try (SmbFile remote = new SmbFile(new StringBuilder().append(profile.buildSmbUrl()).append(path.replaceAll("^/+", "")).toString(), ctx)) {
            try (SmbFileInputStream input = (SmbFileInputStream) remote.getInputStream();
                 FileOutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[262144];
                int n;
                // Reads up to 262144 bytes per call and stops on a negative count. An existing
                // local file is overwritten from its start.
                while ((n = input.readDirect(buffer, 0, 262144)) >= 0) {
                    output.write(buffer, 0, n);
                }
            }
        }
    }

    public static void deleteRemote(NasProfile profile, String path) throws CIFSException, MalformedURLException {
        CIFSContextCredentialWrapper ctx = createContext(profile);
        try (SmbFile target = new SmbFile(
                     new StringBuilder().append(profile.buildSmbUrl()).append(stripLeadingSlashes(path)).toString(), ctx)) {
            target.delete();
        }
    }

    /**
     * remote is not in try-with-resources because the returned SmbFileReader receives it, and
     * SmbReadCallback.onRelease later closes the reader's file. If setting up the SmbRandomAccessFile
     * fails, remote is closed here and the exception is rethrown.
     */
    public static SmbFileReader openStream(NasProfile profile, String path) throws CIFSException, MalformedURLException {
        CIFSContextCredentialWrapper ctx = createContext(profile);
        SmbFile remote = new SmbFile(
                new StringBuilder().append(profile.buildSmbUrl()).append(stripLeadingSlashes(path)).toString(), ctx);
        try {
            SmbRandomAccessFile input = new SmbRandomAccessFile(remote, "r");
            input.open();
            return new SmbFileReader(remote, input);
        } catch (Exception e) {
            remote.close();
            throw e;
        }
    }

    /**
     * Removes only leading slashes and maps null to "". For example, "//a/b/" becomes "a/b/".
     */
    public static String stripLeadingSlashes(String path) {
        return path != null ? path.replaceAll("^/+", "") : "";
    }

    /**
     * Matching is exact and case-sensitive. "SMB2" allows SMB202 through SMB210 and "SMB3" allows
     * SMB300 through SMB311. Any other value, including null, leaves both version keys unset.
     */
    public static void applySmbVersion(java.util.Properties props, String version) {
        if ("SMB1".equals(version)) {
            props.setProperty("jcifs.smb.client.minVersion", "SMB1");
            props.setProperty("jcifs.smb.client.maxVersion", "SMB1");
        }
        if ("SMB2".equals(version)) {
            props.setProperty("jcifs.smb.client.minVersion", "SMB202");
            props.setProperty("jcifs.smb.client.maxVersion", "SMB210");
        }
        if ("SMB3".equals(version)) {
            props.setProperty("jcifs.smb.client.minVersion", "SMB300");
            props.setProperty("jcifs.smb.client.maxVersion", "SMB311");
        }
    }
}
