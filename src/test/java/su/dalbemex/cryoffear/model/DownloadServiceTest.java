/*
 * Drives DownloadService directly by intent against fake hosts: resuming a partial archive file,
 * cancelling before the host has answered, and a stop with no download running.
 */
package su.dalbemex.cryoffear.model;

import static android.app.Notification.EXTRA_TEXT;
import static android.app.Notification.EXTRA_TITLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import app.apkupdate.Error;
import app.apkupdate.Idle;
import downloader.Cancelled;
import java.nio.file.Files;
import java.util.Arrays;
import kotlinx.coroutines.Job;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest extends DownloadFixture {
    @Test
    public void archiveResumesWithRangeUpToSizeCheck() throws Exception {
        byte[] zip = data(100);
        hosts.file(ZIP, zip);
        // A 40-byte prefix in the .tmp file makes the archive download resume, so the only request
        // asks for bytes=40- and the file ends up equal to all 100 bytes.
        Files.write(tmp().toPath(), Arrays.copyOf(zip, 40));
        DownloadService s = send("START_DOWNLOAD", "archive");
        assertEquals(1001, shadowOf(s).getLastForegroundNotificationId());
        waitFor(shadowOf(s)::isStoppedBySelf);
        assertEquals(Arrays.asList("GET " + ZIP + " Range=bytes=40-"), hosts.requests());
        assertArrayEquals(zip, Files.readAllBytes(tmp().toPath()));
        Error e = (Error) state();
        // The 100-byte fake archive is fully fetched but fails the size check. The result is an
        // Error, reported as notification 1002 while the foreground notification 1001 is dropped.
        assertTrue(e.message, e.message.startsWith("Archive size mismatch: got 100 bytes"));
        assertNull(e.unavailableSlot);
        assertEquals("Download Failed", text(notice(s, 1002), EXTRA_TITLE));
        assertEquals(e.message, text(notice(s, 1002), EXTRA_TEXT));
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void cancelWhileHostAnswersLateStaysCancelled() throws Exception {
        hosts.file(ZIP, data(100));
        // /cs gets a fixed reply so the mega path also reaches a request the test can wait on.
        hosts.file("/cs", "[-9]".getBytes());
        for (String server : new String[] {"archive", "mega"}) {
            // Each pass resets the shared state, since the previous pass left it Cancelled.
            DownloadService.downloadState.setState(Idle.INSTANCE);
            DownloadService s;
            Job job;
            // Start and cancel both run while holding the hosts monitor, after the request count
            // shows the download has reached the host. The later checks require Cancelled and no
            // notification for either server, so a reply arriving after the cancel must not
            // replace the state.
            synchronized (hosts) {
                int asked = hosts.requests().size();
                s = send("START_DOWNLOAD", server);
                job = s.downloadJob;
                waitFor(() -> hosts.requests().size() > asked);
                send("CANCEL_DOWNLOAD", null);
            }
            join(job);
            assertSame(server, Cancelled.INSTANCE, state());
            assertNull(server, notice(s, 1001));
            assertNull(server, notice(s, 1002));
        }
    }

    @Test
    public void stopEndsServiceKeepingState() throws Exception {
        // With no download started, STOP_DOWNLOAD stops the service yet leaves the shared state
        // Idle.
        DownloadService s = send("STOP_DOWNLOAD", null);
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertSame(Idle.INSTANCE, state());
    }
}
