/*
 * Installs a downloaded APK through a PackageInstaller session and starts downloads on the IO
 * dispatcher. downloadApk builds an ApkDownloader around this instance, and that downloader calls
 * back into installApk once the file is complete. The install outcome arrives as a broadcast with
 * INSTALL_RESULT_ACTION, limited to this app's package.
 */
package app.apkupdate

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import su.dalbemex.cryoffear.MainActivity

class UpdateInstaller(val activity: MainActivity) {
    fun installApk(file: File) {
        val packageInstaller = activity.packageManager.packageInstaller
        // MODE_FULL_INSTALL means the session carries a complete APK rather than a split addition.
        val sessionId = packageInstaller.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        )
        val session = packageInstaller.openSession(sessionId)

        // use closes the session after commit, and the write stream is already closed by then,
        // which the session requires before committing.
        session.use { activeSession: PackageInstaller.Session ->
            activeSession.openWrite("base.apk", 0, file.length()).use { output ->
                file.inputStream().use { input ->
                    input.copyTo(output)
                }
                // fsync forces the written bytes to storage before the stream closes and the
                // session is committed.
                activeSession.fsync(output)
            }

            // Using sessionId as the request code keeps each session's PendingIntent distinct.
            // FLAG_MUTABLE on Android S and newer lets the system add the install status extras.
            val pendingIntent = PendingIntent.getBroadcast(
                activity,
                sessionId,
                Intent(INSTALL_RESULT_ACTION).setPackage(activity.packageName),
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0) or
                    PendingIntent.FLAG_UPDATE_CURRENT,
            )

            activeSession.commit(pendingIntent.intentSender)
        }
    }

    @JvmName("downloadApk")
    suspend fun downloadApk(progressCallback: ((Long, Long) -> Unit)): Result<Unit> {
        return withContext(Dispatchers.IO) {
            ApkDownloader(this@UpdateInstaller, progressCallback).download()
        }
    }

    companion object {
        const val INSTALL_RESULT_ACTION = "su.dalbemex.cryoffear.INSTALL_RESULT"

        /**
         * Captures the digits after "buildnum" and whitespace; for example, "buildnum 4260" gives
         * group 1 "4260".
         */
        @JvmField
        val BUILDNUM_PATTERN = Regex("""buildnum\s+(\d+)""")
    }
}
