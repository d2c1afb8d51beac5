/*
 * Integration test of SmbUtils against a live SMB server. After an MD4 known-answer check, it runs
 * one round trip as a user on the 'private' share at each protocol setting and one as a guest on
 * 'share'. Each round trip uploads, creates a directory, renames the file into it, lists,
 * downloads, reads at random offsets and deletes, leaving the backing folder empty for the next
 * round.
 */
package info.syvolix.tvsmbmanager;

import static info.syvolix.tvsmbmanager.Harness.*;
import static org.junit.Assert.*;

import app.nas.NasProfile;
import app.nas.SmbEntry;
import app.nas.SmbFileReader;
import app.nas.SmbUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/** SmbUtils against the local Samba, as a user at each protocol setting and as a guest. */
public class SmbUtilsTest {
    @Test
    public void everyCallWorksAtEachProtocolAndAnonymously() throws Exception {
        // The MD4 provider is checked against a known answer before any connection is made.
        new SyvolixMd4Provider().verifyKnownAnswer();
        for (String version : new String[] {"AUTO", "SMB1", "SMB2", "SMB3"}) roundTrip("private", version, false);
        roundTrip("share", "AUTO", true);
    }

    private static void roundTrip(String share, String version, boolean anonymous) throws Exception {
        File dir = folder(share);
        NasProfile profile = profile(dir, version, anonymous);
        byte[] data = new byte[300_000];
        // Seeding with the version's hash gives each round fixed data, so a failure reproduces.
        new Random(version.hashCode()).nextBytes(data);
        File local = File.createTempFile("upload", ".bin");
        Files.write(local.toPath(), data);

        SmbUtils.uploadFile(profile, "/up.bin", local);
        // The upload lands byte for byte in the share's backing folder, and the version is used as
        // the assert message.
        assertArrayEquals(version, data, Files.readAllBytes(new File(dir, "up.bin").toPath()));
        SmbUtils.createDirectory(profile, "sub/");
        SmbUtils.renameRemote(profile, "up.bin", "sub/moved.bin");
        // listRoot returns just the directory, written with a trailing slash, because up.bin was
        // moved into it.
        assertEquals(Arrays.asList("sub/"), SmbUtils.listRoot(profile));
        List<SmbEntry> entries = SmbUtils.listDirectory(profile, "/sub/");
        assertEquals("moved.bin", entries.get(0).name);
        // An entry's path is relative to the share and has no leading slash, even though "/sub/"
        // was listed.
        assertEquals("sub/moved.bin", entries.get(0).path);
        assertEquals(data.length, entries.get(0).size);

        File copy = new File(local.getParentFile(), "down-" + local.getName());
        SmbUtils.downloadFile(profile, "sub/moved.bin", copy);
        assertArrayEquals(data, Files.readAllBytes(copy.toPath()));

        SmbFileReader reader = SmbUtils.openStream(profile, "sub/moved.bin");
        byte[] buffer = new byte[500];
        assertEquals(500, reader.read(200_000, 500, buffer));
        assertArrayEquals(Arrays.copyOfRange(data, 200_000, 200_500), buffer);
        // A read at 7 after one at 200,000 shows the reader seeks backwards as well as forwards.
        assertEquals(500, reader.read(7, 500, buffer));
        assertArrayEquals(Arrays.copyOfRange(data, 7, 507), buffer);
        // The test closes both the reader's input and its file.
        reader.input.close();
        reader.file.close();

        SmbUtils.deleteRemote(profile, "sub/moved.bin");
        SmbUtils.deleteRemote(profile, "sub/");
        // The file must be deleted before its directory, and the empty folder shows nothing was
        // left behind.
        assertEquals(0, dir.list().length);
    }
}
