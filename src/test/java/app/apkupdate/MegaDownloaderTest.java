/*
 * Tests MegaDownloader's key equality and extractArchive. Each extraction test writes a zip into
 * the app's files folder, runs extractArchive to completion under runBlocking into out, then reads
 * the results back. The corrupt-entry case edits central directory bytes to break one field.
 */
package app.apkupdate;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import su.dalbemex.cryoffear.model.DownloadService;

@RunWith(RobolectricTestRunner.class)
public class MegaDownloaderTest {
    private final File dir = RuntimeEnvironment.getApplication().getFilesDir();
    private final File out = new File(dir, "out");

    /**
     * Arguments alternate entry name and content, so ("x", "1", "y", "2") makes two entries; every
     * call rewrites the same a.zip.
     */
    private File zip(String... entries) throws Exception {
        File f = new File(dir, "a.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry(entries[i]));
                z.write(entries[i + 1].getBytes());
            }
        }
        return f;
    }

    private void extract(File zip) throws Exception {
        MegaDownloader d = new MegaDownloader(RuntimeEnvironment.getApplication());
        DownloadProgress p = new DownloadProgress(new DownloadService(), null);
        // runBlocking drives the suspend call to its end; the status listener ignores every text.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (s, c) -> d.extractArchive(zip, out, p, t -> Unit.INSTANCE, c));
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(out, path).toPath()));
    }

    @Test
    public void keysAndTargetsWithEqualBytesAreEqual() {
        MegaKey k = MegaDownloader.Companion.getKey();
        // Copies built from cloned arrays must still be equal, so equality compares bytes rather
        // than array identity.
        assertEquals(k, new MegaKey(k.aesKey.clone(), k.nonce.clone()));
        assertEquals(new ResolvedDownload("u", 1, k), new ResolvedDownload("u", 1, MegaDownloader.Companion.getKey()));
    }

    @Test
    public void extractKeepsCryoffearFilesOnly() throws Exception {
        // The backslash path and the CryOfFear casing fold into cryoffear/maps, while the DLL and
        // the valve folder are left out.
        extract(zip("cryoffear/liblist.gam", "game", "CryOfFear\\maps\\c1.bsp", "map",
                "cryoffear/cl_dlls/client.dll", "bin", "valve/readme.txt", "x"));
        assertEquals("game", read("cryoffear/liblist.gam"));
        assertEquals("map", read("cryoffear/maps/c1.bsp"));
        assertFalse(new File(out, "cryoffear/cl_dlls/client.dll").exists());
        assertFalse(new File(out, "valve").exists());
    }

    @Test
    public void extractRefusesEscapingAndCorruptEntries() throws Exception {
        // Once normalised, the name points at dir/evil.txt, outside out, so extraction must refuse
        // it.
        File evil = zip("cryoffear/../../evil.txt", "x");
        assertThrows(SecurityException.class, () -> extract(evil));
        assertFalse(new File(dir, "evil.txt").exists());
        for (String field : new String[] {"CRC", "size"}) {
            File f = zip("cryoffear/a.txt", "hello");
            byte[] b = Files.readAllBytes(f.toPath());
            int c = 0;
            while (b[c] != 'P' || b[c + 1] != 'K' || b[c + 2] != 1 || b[c + 3] != 2) c++;
            // In that header the CRC-32 starts at offset 16 and the uncompressed size at 24;
            // adding one to the first byte breaks only that field.
            b[c + (field.equals("CRC") ? 16 : 24)]++;
            Files.write(f.toPath(), b);
            Exception e = assertThrows(Exception.class, () -> extract(f));
            assertEquals("Corrupt entry cryoffear/a.txt: " + field + " mismatch", e.getMessage());
            // A rejected entry leaves no file behind.
            assertFalse(new File(out, "cryoffear/a.txt").exists());
        }
    }
}
