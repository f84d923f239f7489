/*
 * Downloads a game-data zip into targetDir and unpacks it, reporting each stage through
 * statusCallback. The download link comes from requestDownloadInfo for Server.MEGA or from a fixed
 * ResolvedDownload for Server.ARCHIVE. Free space is checked before anything is fetched. The file
 * is then downloaded (chunked when a key is present), verified, extracted and deleted, and a final
 * findLibList check decides success. Other exceptions are logged and returned as Result.failure,
 * while cancellation is rethrown.
 */
package app.apkupdate

import android.os.StatFs
import android.util.Log
import app.util.findLibList
import app.util.FormatUtils.formatSize
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.max
import su.dalbemex.cryoffear.R

suspend fun MegaDownloader.downloadGameData(
    targetDir: File,
    source: Server,
    statusCallback: (String) -> Unit,
    progressListener: DownloadProgress
): Result<Unit> {
    return try {
        targetDir.mkdirs()
        // The name is fixed, so a temp file left by an earlier run is found again, and its length
        // counts as already downloaded.
        val tempFile = File(targetDir, "5821301.zip.tmp")
        val downloadInfo = when (source) {
            Server.MEGA -> {
                statusCallback(context.getString(R.string.download_status_resolving_mega))
                requestDownloadInfo()
            }
            Server.ARCHIVE -> ResolvedDownload(
                "https://archive.org/download/223710/5821301.zip",
                2774149259L,
                null
            )
        }
        val totalBytes = downloadInfo.expectedSize
        val stat = StatFs(targetDir.absolutePath)
        // Bytes still to download plus a fixed reserve
        val required = max(0L, totalBytes - tempFile.length()) + 4762710198L
        if (stat.availableBytes < required) return Result.failure(
            Exception("Not enough free space. Need ~${formatSize(required)}, available ${formatSize(stat.availableBytes)}")
        )
        statusCallback(context.getString(R.string.download_status_downloading, formatSize(tempFile.length()), formatSize(totalBytes)))
        // The ARCHIVE branch passes a null key, so that source always goes through downloadFile.
        if (downloadInfo.megaKey != null) downloadChunked(downloadInfo, tempFile, progressListener, statusCallback)
        else downloadFile(source, downloadInfo, tempFile, progressListener, statusCallback)
        statusCallback(context.getString(R.string.download_status_verifying))
        verifyArchive(tempFile)
        extractArchive(tempFile, targetDir, progressListener, statusCallback)
        // This is reached only if verification and extraction did not throw, so a failed run
        // leaves the temp file in place.
        tempFile.delete()
        // Even a successful extraction counts as a failure unless findLibList returns a non-null
        // result.
        if (context.findLibList() == null) return Result.failure(Exception("Extraction completed, but cryoffear/liblist.gam was not found"))
        Result.success(Unit)
    } catch (e: CancellationException) { throw e }
    catch (e: Exception) { Log.e("GameDataDownloader", "Download failed", e); Result.failure(e) }
}
