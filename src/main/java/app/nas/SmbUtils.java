/*
 * Opens SMB connections for a NasProfile and performs one remote operation per call: listing
 * shares or folders, renaming, creating a folder, uploading, downloading, deleting, or opening a
 * random-access reader. Each call builds its own context from timeout properties, the profile's
 * version and its credentials. The target URL is formed by appending a relative path, with its
 * leading slashes removed, to buildSmbUrl(). F_2 objects are closed by try-with-resources before
 * the method returns, except in openStream, where remote is handed to the returned SmbFileReader.
 * The static initializer must succeed before any method can run.
 */
package app.nas;

import D.F_2;
import D.H_2;
import D.I_2;
import D.O_2;
import D.s_2;

import N0.a_2;

import b.b_2;
import b.c_2;
import b.d_2;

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
            // The self-check runs before the duplicate test, so a provider that fails it is never
            // stored in F.b_2.b.
            provider.verifyKnownAnswer();
            if (F.b_2.b != null) {
                throw new d_2(
                        "Provider can't be re-initialized. Provider has already been initialized with "
                                + F.b_2.b.getInfo());
            }
            F.b_2.b = provider;
        } catch (Exception e) {
            // Any failure, including a duplicate registration, becomes
            // ExceptionInInitializerError, so SmbUtils fails to load and every later use of the
            // class throws NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Timeouts are in milliseconds: 8000 for response and connect, and 15000 for socket reads. An
     * anonymous profile uses base.h() with no credentials; otherwise the domain, user and password
     * are wrapped around the same base.
     */
    public static a_2 createContext(NasProfile profile) throws c_2 {
        java.util.Properties props = new java.util.Properties();
        props.setProperty("jcifs.smb.client.responseTimeout", "8000");
        props.setProperty("jcifs.smb.client.soTimeout", "15000");
        props.setProperty("jcifs.smb.client.connTimeout", "8000");
        applySmbVersion(props, profile.version);
        d.a_2 base = new d.a_2(new c.a_2(props));
        b_2 ctx = profile.anonymous
                ? base.h()
                : new a_2(base, new s_2(profile.domain, profile.user, profile.password));
        return (a_2) ctx;
    }

    /**
     * Builds its own context instead of calling createContext and uses a shorter 10000 ms socket
     * timeout. Each name ends in "/" when it passes the same folder test as listDirectory.
     */
    public static ArrayList<String> listRoot(NasProfile profile) throws c_2, MalformedURLException {
        java.util.Properties props = new java.util.Properties();
        props.setProperty("jcifs.smb.client.responseTimeout", "8000");
        props.setProperty("jcifs.smb.client.soTimeout", "10000");
        props.setProperty("jcifs.smb.client.connTimeout", "8000");
        applySmbVersion(props, profile.version);
        d.a_2 base = new d.a_2(new c.a_2(props));
        b_2 ctx = profile.anonymous
                ? base.h()
                : new a_2(base, new s_2(profile.domain, profile.user, profile.password));
        ArrayList<String> result = new ArrayList<>();
        String url = profile.buildSmbUrl();
        try (F_2 dir = new F_2(ctx, url)) {
            F_2[] files = dir.k();
            for (F_2 file : files) {
                // Example: if f() returns true and b is 0x11, then 0x11 & 0x10 gives 0x10, so the
                // entry is marked even when q_3.l() is false.
                boolean isShare = file.q_3.l()
                        || (file.f() && (file.b & 0x10) == 0x10);
                result.add(file.g() + (isShare ? "/" : ""));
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
            throws c_2, MalformedURLException {
        ArrayList<SmbEntry> result = new ArrayList<>();
        a_2 ctx = createContext(profile);
        try (F_2 dir = new F_2(ctx,
                new StringBuilder().append(profile.buildSmbUrl()).append(stripLeadingSlashes(relativePath)).toString())) {
            F_2[] files = dir.k();
            for (F_2 file : files) {
                // Trailing slashes are removed from the name, so "Movies/" becomes "Movies". The
                // slash is added back only to path: relativePath "/media/" gives path
                // "media/Movies/".
                String name = file.g().replaceAll("/+$", "");
                boolean isDir = file.q_3.l()
                        || (file.f() && (file.b & 0x10) == 0x10);
                String path = new StringBuilder().append(stripLeadingSlashes(relativePath)).append(name).append(isDir ? "/" : "").toString();
                long size = isDir ? 0L : file.j();
                long lastModified;
                if (!file.q_3.l()) {
                    // loads the cached attributes before the timestamp is read
                    file.f();
                    lastModified = file.a;
                } else {
                    lastModified = 0L;
                }
                result.add(new SmbEntry(name, path, isDir, size, lastModified));
                file.close();
            }
        }
        result.sort(new FileEntryComparator());
        return result;
    }

    /**
     * Both objects share one context and are closed in reverse order, whether q(target) returns or
     * throws.
     */
    public static void renameRemote(NasProfile profile, String oldPath, String newPath)
            throws c_2, MalformedURLException {
        a_2 ctx = createContext(profile);
        try (F_2 source = new F_2(ctx,
                     new StringBuilder().append(profile.buildSmbUrl()).append(oldPath.replaceAll("^/+", "")).toString());
             F_2 target = new F_2(ctx,
                     new StringBuilder().append(profile.buildSmbUrl()).append(stripLeadingSlashes(newPath)).toString())) {
            source.q(target);
        }
    }

    public static void createDirectory(NasProfile profile, String path) throws c_2, MalformedURLException {
        a_2 ctx = createContext(profile);
        try (F_2 dir = new F_2(ctx,
                     new StringBuilder().append(profile.buildSmbUrl()).append(stripLeadingSlashes(path)).toString())) {
            dir.l();
        }
    }

    /**
     * Copies in 262144-byte (256 KiB) chunks until read returns -1. The local stream and the I_2
     * writer are closed before remote.
     */
    public static void uploadFile(NasProfile profile, String path, File file) throws IOException {
        a_2 ctx = createContext(profile);
        try (F_2 remote = new F_2(ctx, new StringBuilder().append(profile.buildSmbUrl()).append(stripLeadingSlashes(path)).toString())) {
            try (FileInputStream input = new FileInputStream(file);
                 I_2 output = new I_2(remote)) {
                byte[] buffer = new byte[262144];
                int n;
                while ((n = input.read(buffer)) >= 0) {
                    output.d(buffer, 0, n, 0);
                }
            }
        }
    }

    public static void downloadFile(NasProfile profile, String path, File file) throws IOException {
        a_2 ctx = createContext(profile);
        File parent = file.getParentFile();
        // Missing local folders are created first. The result of mkdirs is not checked, so a
        // failure surfaces as the exception from FileOutputStream.
        if (parent != null) parent.mkdirs();
        try (F_2 remote = new F_2(ctx, new StringBuilder().append(profile.buildSmbUrl()).append(path.replaceAll("^/+", "")).toString())) {
            try (H_2 input = (H_2) remote.getInputStream();
                 FileOutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[262144];
                int n;
                // Reads up to 262144 bytes per call and stops on a negative count. An existing
                // local file is overwritten from its start.
                while ((n = input.c(buffer, 0, 262144)) >= 0) {
                    output.write(buffer, 0, n);
                }
            }
        }
    }

    public static void deleteRemote(NasProfile profile, String path) throws c_2, MalformedURLException {
        a_2 ctx = createContext(profile);
        try (F_2 target = new F_2(ctx,
                     new StringBuilder().append(profile.buildSmbUrl()).append(stripLeadingSlashes(path)).toString())) {
            target.c();
        }
    }

    /**
     * remote is not in try-with-resources because the returned SmbFileReader receives it, and
     * SmbReadCallback.onRelease later closes the reader's file. If setting up O_2 fails, remote is
     * closed here and the exception is rethrown.
     */
    public static SmbFileReader openStream(NasProfile profile, String path) throws c_2, MalformedURLException {
        a_2 ctx = createContext(profile);
        F_2 remote = new F_2(ctx,
                new StringBuilder().append(profile.buildSmbUrl()).append(stripLeadingSlashes(path)).toString());
        try {
            O_2 session = new O_2(remote);
            session.a().f();
            return new SmbFileReader(remote, session);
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
