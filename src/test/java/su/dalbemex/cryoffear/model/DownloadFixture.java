/*
 * Shared base for the download tests. Before each test it starts fresh fake hosts, resets the
 * shared download state to Idle and sets first_run_checked, so MainActivity opens without its
 * first-run prompt. Helpers start DownloadService with a real intent and return the instance
 * Robolectric created. Others read the shared state and posted notifications. Background work is
 * awaited by polling while draining the main looper, because work posted there only runs when the
 * looper is idled.
 */
package su.dalbemex.cryoffear.model;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import app.apkupdate.Idle;
import app.util.Closeables;
import host.FakeHosts;
import host.Host;
import java.io.File;
import java.util.Random;
import java.util.function.BooleanSupplier;
import kotlinx.coroutines.Job;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

public abstract class DownloadFixture {
    protected static final String ZIP = "/download/223710/5821301.zip";
    protected FakeHosts hosts;

    @Before
    public void startHosts() throws Exception {
        hosts = FakeHosts.start();
        // downloadState is static and outlives a test, so a state left by an earlier test, such as
        // Error or Cancelled, is cleared here.
        DownloadService.downloadState.setState(Idle.INSTANCE);
        Host.freeSpace(dir());
        app().getSharedPreferences("game_data_downloader", 0).edit().putBoolean("first_run_checked", true).commit();
    }

    @After
    public void stopHosts() {
        hosts.stop();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static Object state() {
        return DownloadService.downloadState.getOwner();
    }

    protected static File dir() {
        return Closeables.getBaseDir(app());
    }

    protected static File tmp() {
        return new File(dir(), "5821301.zip.tmp");
    }

    protected static byte[] data(int n) {
        byte[] b = new byte[n];
        // Seeding with the length makes the bytes repeatable: data(100) gives the same bytes in
        // every test and run.
        new Random(n).nextBytes(b);
        return b;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 10 ms for up to 10 seconds. It idles the main looper before each sleep, so work
     * the download posts to the main thread can make the condition true.
     */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            Thread.sleep(10);
        }
    }

    protected static void join(Job job) throws InterruptedException {
        waitFor(job::isCompleted);
    }

    protected static DownloadService send(String action, String server) throws Exception {
        app().startService(new Intent(app(), DownloadService.class).setAction("su.dalbemex.cryoffear.action." + action)
                .putExtra("target", dir().getPath()).putExtra("server", server));
        // runStartedServices delivers the pending start intent; the cast assumes the service it
        // returns is the DownloadService.
        return (DownloadService) Host.runStartedServices(app());
    }

    protected static Notification notice(Service s, int id) {
        // Returns null when no notification with that id is posted or it has been cancelled, which
        // the tests use to check removal.
        return shadowOf(s.getSystemService(NotificationManager.class)).getNotification(id);
    }

    protected static String text(Notification n, String key) {
        return n.extras.getCharSequence(key).toString();
    }
}
