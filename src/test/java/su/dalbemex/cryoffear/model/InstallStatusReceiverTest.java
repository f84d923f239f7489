/*
 * Checks how the install-result broadcast is handled for three PackageInstaller statuses, sent one
 * after another to the same app. Pending user action starts the confirmation intent carried in
 * EXTRA_INTENT, success writes a log line under InstallStatus, and failure shows a toast with the
 * status message.
 */
package su.dalbemex.cryoffear.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import app.apkupdate.UpdateInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InstallStatusReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The extras are copied in before EXTRA_STATUS, so the status argument always wins. Idling the
     * main looper lets the receiver run before the checks.
     */
    private void send(int status, Intent extras) {
        app.sendBroadcast(new Intent(UpdateInstaller.INSTALL_RESULT_ACTION).setPackage(app.getPackageName())
                .putExtras(extras).putExtra(PackageInstaller.EXTRA_STATUS, status));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void resultConfirmsLogsOrShowsFailure() {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        send(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent().putExtra(Intent.EXTRA_INTENT, confirm));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        // The confirmation activity is started outside any Activity, which Android only allows
        // with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        send(PackageInstaller.STATUS_SUCCESS, new Intent());
        assertTrue(ShadowLog.getLogsForTag("InstallStatus").stream().anyMatch(l -> l.msg.equals("Install succeeded")));
        send(PackageInstaller.STATUS_FAILURE, new Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space"));
        assertEquals("Install failed: no space", ShadowToast.getTextOfLatestToast());
    }
}
