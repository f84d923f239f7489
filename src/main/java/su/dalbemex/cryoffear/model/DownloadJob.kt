/*
 * Runs one game-data download inside DownloadService. Each status text from downloadGameData
 * updates the shared state and notification 1001. When the download returns, the result becomes
 * UpToDate or Error and a completion notification is shown; the service then removes its
 * foreground notification and stops.
 */
package su.dalbemex.cryoffear.model

import android.app.NotificationManager
import androidx.core.app.ServiceCompat
import app.apkupdate.DownloadException
import app.apkupdate.DownloadProgress
import app.apkupdate.Downloading
import app.apkupdate.Error
import app.apkupdate.MegaDownloader
import app.apkupdate.Server
import app.apkupdate.UpToDate
import app.apkupdate.downloadGameData
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * The job that START_DOWNLOAD launches: downloads and installs the game data, then publishes
 * UpToDate or Error, posts the result notification and stops the service.
 */
suspend fun DownloadService.runDownload(server: Server, targetDir: File) {
    val state = DownloadService.downloadState
    val job = coroutineContext
    val result = (downloader.value as MegaDownloader).downloadGameData(targetDir, server, { status ->
        // After CANCEL_DOWNLOAD the job ends here instead of posting notification 1001 again.
        job.ensureActive()
        // A Downloading state keeps its figures and takes the new status text.
        (state.getOwner() as? Downloading)?.let { state.tryLockWithOwner(it, Downloading(it.current, it.total, status)) }
        // The notification is rebuilt each time with the current progress, so it always shows the
        // latest status.
        getSystemService(NotificationManager::class.java)?.notify(1001, createProgressNotification(progress, status))
    }, DownloadProgress(this, null))
    // A failure that arrives after a cancel must not replace Cancelled.
    job.ensureActive()
    val failure = result.exceptionOrNull()
    if (failure == null) {
        // Binary files are removed only on success, before UpToDate is published.
        DownloadService.deleteBinaryFiles(this, targetDir)
        state.setState(UpToDate.INSTANCE)
        DownloadService.showCompletionNotification(this, true, null)
    } else {
        val message = failure.message ?: "Unknown error"
        // Only a DownloadException supplies server and retryable; any other failure publishes null
        // and false.
        val hostError = failure as? DownloadException
        state.setState(Error(message, hostError?.server, hostError?.retryable ?: false))
        DownloadService.showCompletionNotification(this, false, message)
    }
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    // This runs on both paths, so the service ends after every finished download.
    stopSelf()
}
