/*
 * Exercises the download flow from the library screen: the confirm dialog and its server picker, a
 * full DownloadService run against a fake Mega host, errors and retries, and the progress UI with
 * cancel. Tests open MainActivity, click the download menu item and dialog buttons, then run the
 * started service by hand and poll the shared download state. Each step needs an explicit looper
 * idle before the screen reflects it.
 */
package su.dalbemex.cryoffear.ui.library;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.apkupdate.Downloading;
import app.apkupdate.Error;
import app.apkupdate.MegaDownloader;
import app.apkupdate.MegaKey;
import app.apkupdate.Server;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import downloader.Cancelled;
import host.Host;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;
import kotlinx.coroutines.Job;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import su.dalbemex.cryoffear.MainActivity;
import su.dalbemex.cryoffear.R;
import su.dalbemex.cryoffear.model.DownloadFixture;
import su.dalbemex.cryoffear.model.DownloadService;

@RunWith(RobolectricTestRunner.class)
public class LibraryDownloadTest extends DownloadFixture {
    private ActivityController<MainActivity> controller;

    private MainActivity open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /**
     * Clicking the menu item posts its work, so the looper is idled before the dialog is read.
     */
    private static void menu(MainActivity a) {
        shadowOf(a).clickMenuItem(R.id.action_download);
        idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private static MegaKey key() {
        // hosts.mega is given the key MegaDownloader itself exposes, so the file it serves can be
        // read back by the downloader.
        return MegaDownloader.Companion.getKey();
    }

    @Test
    public void confirmOffersInstallServerPickerAndOverwrite() throws Exception {
        MainActivity a = open();
        menu(a);
        // The confirm dialog ends with the chosen server's name; with no saved preference that is
        // Mega.
        assertTrue(message(dialog()).endsWith("from Mega?"));
        click(BUTTON_NEUTRAL);
        ListView list = dialog().getListView();
        assertEquals("Archive.org", list.getAdapter().getItem(1));
        assertEquals(0, list.getCheckedItemPosition());
        // Picking row 1 saves "archive" under download_server and shows a toast. It then returns
        // to the confirm dialog, which now names Archive.org.
        list.performItemClick(null, 1, 1);
        idle();
        assertEquals("archive", app().getSharedPreferences("game_data_downloader", 0).getString("download_server", null));
        assertEquals("Archive.org", ShadowToast.getTextOfLatestToast());
        assertTrue(message(dialog()).endsWith("from Archive.org?"));
        click(BUTTON_NEUTRAL);
        assertEquals(1, dialog().getListView().getCheckedItemPosition());
        // Cancelling the picker goes back to the confirm dialog and keeps the saved server.
        click(BUTTON_NEGATIVE);
        assertTrue(message(dialog()).endsWith("from Archive.org?"));
        // An empty cryoffear/liblist.gam counts as installed data, which turns the confirm dialog
        // into an overwrite prompt with Overwrite, Server and Keep buttons.
        File lib = new File(dir(), "cryoffear/liblist.gam");
        lib.getParentFile().mkdirs();
        lib.createNewFile();
        menu(a);
        assertTrue(message(dialog()).startsWith("Cry of Fear is already installed"));
        assertEquals("Overwrite", dialog().getButton(BUTTON_POSITIVE).getText().toString());
        assertEquals("Server", dialog().getButton(BUTTON_NEUTRAL).getText().toString());
        assertEquals("Keep", dialog().getButton(BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void downloadRunsServiceThroughMegaToArchiveCheck() throws Exception {
        // 4 MiB plus 100 bytes gives 4194404 bytes, so the transfer needs more than one ranged
        // request.
        byte[] plain = data((4 << 20) + 100);
        hosts.mega(plain, key().aesKey, key().nonce);
        Files.write(tmp().toPath(), Arrays.copyOf(plain, 40));
        menu(open());
        click(BUTTON_POSITIVE);
        // The state becomes Downloading with zero counts as soon as the button is clicked, before
        // the service has run.
        assertEquals(new Downloading(0, 0, "Starting..."), state());
        Intent i = shadowOf(app()).peekNextStartedService();
        assertEquals("su.dalbemex.cryoffear.action.START_DOWNLOAD", i.getAction());
        assertEquals(dir().getPath(), i.getStringExtra("target"));
        assertEquals("mega", i.getStringExtra("server"));
        DownloadService s = (DownloadService) Host.runStartedServices(app());
        waitFor(shadowOf(s)::isStoppedBySelf);
        idle();
        // Requests whose path contains /repos/ are filtered out. After the POST to /cs, the
        // download starts at byte 32, not 40. The first range 32-4194335 is 4194304 bytes, exactly
        // 4 << 20, and the second ends at 4194403, the last byte of the 4194404-byte file.
        assertEquals(Arrays.asList("POST /cs?id=1", "GET /dl/file/32-4194335", "GET /dl/file/4194336-4194403"),
                hosts.requests().stream().filter(r -> !r.contains("/repos/")).collect(Collectors.toList()));
        assertArrayEquals(plain, Files.readAllBytes(tmp().toPath()));
        // The whole file arrives but the size check fails. The Error message appears in a dialog
        // that also offers a Server button.
        Error e = (Error) state();
        assertTrue(e.message.startsWith("Archive size mismatch"));
        assertEquals(e.message, message(dialog()));
        assertEquals("Server", dialog().getButton(BUTTON_NEUTRAL).getText().toString());
        click(BUTTON_POSITIVE);
        // Retrying starts the service again with the same server as the failed run.
        assertEquals("mega", shadowOf(app()).getNextStartedService().getStringExtra("server"));
        assertTrue(state() instanceof Downloading);
    }

    @Test
    public void hostErrorsReachErrorAndRetryTakesItsServer() throws Exception {
        DownloadService s = send("START_DOWNLOAD", "archive");
        waitFor(shadowOf(s)::isStoppedBySelf);
        // No archive file is registered, so the fake host answers 404 and the Error records
        // Server.ARCHIVE.
        assertEquals(new Error("Archive.org returned HTTP 404", Server.ARCHIVE, false), state());
        hosts.mega(data(100), key().aesKey, key().nonce);
        // quota(0) makes the Mega host answer HTTP 509, which must yield an Error for Server.MEGA
        // with the flag set to true.
        hosts.quota(0);
        s = send("START_DOWNLOAD", "mega");
        waitFor(shadowOf(s)::isStoppedBySelf);
        Error e = new Error("Mega bandwidth limit exceeded (HTTP 509)", Server.MEGA, true);
        assertEquals(e, state());
        // The saved server is switched to archive to show that retry follows the server stored in
        // the Error, not the preference.
        app().getSharedPreferences("game_data_downloader", 0).edit().putString("download_server", "archive").commit();
        open();
        AlertDialog d = dialog();
        assertEquals(e.message, message(d));
        // Going through pause, stop, start and resume must keep the same dialog instance, so the
        // error is not shown a second time.
        controller.pause().stop().start().resume();
        idle();
        assertSame(d, dialog());
        click(BUTTON_POSITIVE);
        assertEquals("mega", shadowOf(app()).getNextStartedService().getStringExtra("server"));
    }

    @Test
    public void screenFollowsProgressAndCancelStopsService() throws Exception {
        byte[] plain = data(100);
        hosts.mega(plain, key().aesKey, key().nonce);
        Files.write(tmp().toPath(), Arrays.copyOf(plain, 40));
        MainActivity a = open();
        DownloadService s;
        Job job;
        // Everything from starting to cancelling runs while holding the hosts monitor. The
        // download is observed at its first progress step and cancelled from there.
        synchronized (hosts) {
            menu(a);
            click(BUTTON_POSITIVE);
            s = (DownloadService) Host.runStartedServices(app());
            job = s.downloadJob;
            // With 40 bytes already in the .tmp file the download resumes at 32, so the first
            // progress reported is 32 of 100 bytes. That text must match the screen and
            // notification 1001.
            String status = a.getString(R.string.download_status_downloading, "32 B", "100 B");
            waitFor(() -> new Downloading(32, 100, status).equals(state()));
            idle();
            LinearProgressIndicator bar = a.findViewById(R.id.downloaderProgress);
            assertFalse(bar.isIndeterminate());
            assertEquals(32, bar.getProgress());
            assertEquals(status, ((TextView) a.findViewById(R.id.downloaderStatus)).getText().toString());
            assertEquals(status, text(notice(s, 1001), Notification.EXTRA_TEXT));
            assertTrue(a.findViewById(R.id.downloadProgressContainer).isShown());
            // While downloading, both the run button and the download menu item are disabled.
            assertFalse(a.findViewById(R.id.runButton).isEnabled());
            assertFalse(shadowOf(a).getOptionsMenu().findItem(R.id.action_download).isEnabled());
            a.findViewById(R.id.cancelButton).performClick();
            // The cancel button sends an intent to the service. runStartedServices delivers it,
            // and idle lets the result reach the screen.
            Host.runStartedServices(app());
            idle();
        }
        // Once the job ends, the state is Cancelled, notification 1001 is gone, and the service
        // has left the foreground and stopped. The screen must be back to its idle layout.
        join(job);
        assertSame(Cancelled.INSTANCE, state());
        assertNull(notice(s, 1001));
        assertTrue(shadowOf(s).isForegroundStopped());
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertEquals(View.GONE, a.findViewById(R.id.cancelButton).getVisibility());
        assertTrue(a.findViewById(R.id.runButton).isEnabled());
    }
}
