/*
 * Turns PackageInstaller's status broadcast into a user-facing step. A pending-confirmation status
 * launches the installer's confirmation screen, success is only logged, and every other status is
 * logged and shown as a long toast carrying the installer's message.
 */
package su.dalbemex.cryoffear.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import su.dalbemex.cryoffear.R;

/**
 * Receiver for APK installation status updates.
 */
public final class InstallStatusReceiver extends BroadcastReceiver {
    
    @Override
    public final void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1);
        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION: {
                // The user must confirm the install. On API 33 and up the confirmation intent is
                // read through the typed getParcelableExtra.
                Intent confirmIntent = (Build.VERSION.SDK_INT >= 33) 
                    ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                    : intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirmIntent != null) {
                    // A receiver has no activity task of its own, so starting an activity from
                    // this context requires FLAG_ACTIVITY_NEW_TASK.
                    confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                if (confirmIntent != null) {
                    context.startActivity(confirmIntent);
                }
                break;
            }
            case PackageInstaller.STATUS_SUCCESS:
                Log.i("InstallStatus", "Install succeeded");
                break;
            default:
                String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                // A missing message becomes an empty string, so neither the log line nor the toast
                // contains "null".
                if (msg == null) msg = "";
                Log.w("InstallStatus", "Install status " + status + ": " + msg);
                Toast.makeText(
                    context,
                    context.getString(R.string.engine_install_failed, msg),
                    Toast.LENGTH_LONG
                ).show();
                break;
        }
    }
}
