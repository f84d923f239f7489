/*
 * End-to-end tests of the update offer. MainActivity runs its check against FakeHosts, which serve
 * the release feed, the commit list and the APK. Each test waits for the check to store
 * remote_buildnum and finds the offer dialog by its message. It then presses a button and inspects
 * the app_updater preferences, the progress dialog, the bytes written to the install session, or
 * the toast.
 */
package su.dalbemex.cryoffear;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.apkupdate.UpdateInstaller;
import app.viewutil.ViewTreeWalker;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import host.FakeHosts;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import kotlin.sequences.SequencesKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateOfferTest.Session.class)
public class UpdateOfferTest {
    @Implements(PackageInstaller.Session.class)
    public static class Session extends ShadowPackageInstaller.ShadowSession {
        /**
         * The buffer is static, so the bytes of every session write collect in one place that the
         * install test reads.
         */
        static final ByteArrayOutputStream written = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offset, long length) {
            return written;
        }
    }

    private static final String APK = "/example-user/xash3d-fwgs-COF/releases/download/continuous/cry-of-fear-android.apk";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE; this is the same app_updater file that MainActivity hands to the
     * check.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("app_updater", 0);
    private FakeHosts hosts;

    @Before
    public void startHosts() throws Exception {
        hosts = FakeHosts.start();
        // One commit supplies the notes: "abcdef123456" is shortened to abcdef1 and only the first
        // message line is kept.
        hosts.json("/repos/example-dev/xash3d-fwgs-COF/commits?sha=continuous&per_page=10",
                "[{\"sha\":\"abcdef123456\",\"commit\":{\"message\":\"Fix saves\\n\\nmore\"}}]");
    }

    @After
    public void stopHosts() {
        hosts.stop();
    }

    /**
     * Polls up to tenths rounds of 100 ms, idling the main looper each round, then idles once more
     * before the final check; 100 allows about 10 s.
     */
    private static boolean waitFor(BooleanSupplier done, int tenths) throws InterruptedException {
        for (int i = 0; i < tenths && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /**
     * Serves a feed with the given build, starts the activity, waits until the check has stored
     * remote_buildnum, then allows about 2 s for the offer to appear; null means none was shown.
     */
    private AlertDialog offer(int build) throws InterruptedException {
        hosts.json("/repos/example-dev/xash3d-fwgs-COF/releases/tags/continuous", "{\"body\":\"buildnum " + build + "\"}");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(waitFor(() -> prefs.getInt("remote_buildnum", 0) == build, 100));
        waitFor(() -> update() != null, 20);
        return update();
    }

    /**
     * Picks the showing dialog whose message starts with "Build", the opening of the offer text.
     */
    private static AlertDialog update() {
        return (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()
                && ((TextView) d.findViewById(android.R.id.message)).getText().toString().startsWith("Build")).findFirst().orElse(null);
    }

    @Test
    public void checkOffersBuildWithNotes() throws Exception {
        long start = System.currentTimeMillis();
        AlertDialog dialog = offer(4253);
        // The check records when it ran.
        assertTrue(prefs.getLong("last_check_ms", 0) >= start);
        assertEquals("Build 4253 is available.\n• abcdef1 Fix saves",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void laterHoldsTheOfferForADay() throws Exception {
        offer(4253).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4253, prefs.getInt("dismissed_buildnum", 0));
        long left = prefs.getLong("dismiss_until_ms", 0) - System.currentTimeMillis();
        // A day is 86,400,000 ms; the lower bound leaves 100 s for the test to reach this line.
        assertTrue(left > 86_300_000 && left <= 86_400_000);
    }

    @Test
    public void dismissalHoldsBackBuildsUnder14Ahead() throws Exception {
        // commit writes at once, before the activity starts; Long.MAX_VALUE keeps the dismissal in
        // force for the whole test.
        prefs.edit().putInt("dismissed_buildnum", 4264).putLong("dismiss_until_ms", Long.MAX_VALUE).commit();
        // With 4264 dismissed, a feed of 4263 brings no offer, while 4264 still does.
        assertNull(offer(4263));
        assertNotNull(offer(4264));
    }

    @Test
    public void updateInstallsTheDownloadedApk() throws Exception {
        // 300,000 bytes with a nonzero last byte, so a short or truncated copy fails
        // assertArrayEquals.
        byte[] apk = new byte[300_000];
        apk[299_999] = 7;
        hosts.file(APK, apk);
        offer(4253).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog closes once downloadApk returns.
        assertTrue(waitFor(() -> !progress.isShowing(), 100));
        // The bar must have reached 100 for a known total.
        assertTrue(SequencesKt.any(new ViewTreeWalker(progress.getWindow().getDecorView()).getViews(),
                v -> v instanceof LinearProgressIndicator && ((LinearProgressIndicator) v).getProgress() == 100));
        assertArrayEquals(apk, Session.written.toByteArray());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> UpdateInstaller.INSTALL_RESULT_ACTION.equals(i.getAction())));
    }

    @Test
    public void failedDownloadShowsWhy() throws Exception {
        // No APK is served in this test, so the fake host answers 404 and that text reaches the
        // toast.
        offer(4253).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> ShadowToast.getLatestToast() != null, 100));
        assertEquals("Update failed: HTTP 404", ShadowToast.getTextOfLatestToast());
    }
}
