/*
 * Downloads the release APK over HTTP into the app's cache directory, then hands the finished file
 * to UpdateInstaller.installApk. download runs off the main thread; UpdateInstaller.downloadApk
 * wraps it in Dispatchers.IO. It switches to Dispatchers.Main only to call the progress callback,
 * which gets the bytes read so far and the total length. A non-200 response or an I/O error comes
 * back as a failed Result, while cancellation is rethrown after the partial file is deleted.
 */
package app.apkupdate

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException

class ApkDownloader(
    private val installer: UpdateInstaller,
    private val progressCallback: (Long, Long) -> Unit,
) {
    suspend fun download(): Result<Unit> {
        // A fixed file name in cacheDir means each download overwrites the file left by the
        // previous one.
        val target = File(installer.activity.cacheDir, "cry-of-fear-update.apk")
        var connection: HttpURLConnection? = null
        return try {
            val url = URL(APK_URL)
            connection = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 30_000
                instanceFollowRedirects = true
            }
            connection.connect()

            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                val failure = Result.failure<Unit>(IOException("HTTP ${connection.responseCode}"))
                connection.disconnect()
                return failure
            }

            // HttpURLConnection reports -1 when the server sends no length, and the callback then
            // receives -1 as the total.
            val totalBytes = connection.contentLengthLong
            var downloaded = 0L
            connection.inputStream.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(65536)
                    var lastEmitMillis = 0L
                    while (true) {
                        // Checks for cancellation before every read, so a cancelled job stops
                        // within one 64 KiB chunk by throwing the CancellationException handled
                        // below.
                        currentCoroutineContext().ensureActive()
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        downloaded += n
                        val now = System.currentTimeMillis()
                        // Reports progress at most once every 100 ms. Because lastEmitMillis
                        // starts at 0, the first chunk always reports.
                        if (now - lastEmitMillis < 100L) continue
                        lastEmitMillis = now
                        withContext(Dispatchers.Main) {
                            progressCallback(downloaded, totalBytes)
                        }
                    }
                }
            }
            // The throttle may have skipped the last chunks, so this final report gives the
            // callback the full downloaded count.
            withContext(Dispatchers.Main) {
                progressCallback(downloaded, totalBytes)
            }
            Log.i("AppUpdater", "Downloaded APK: ${target.length()} bytes -> ${target.absolutePath}")
            installer.installApk(target)
            connection.disconnect()
            Result.success(Unit)
        } catch (e: CancellationException) {
            target.delete()
            connection?.disconnect()
            throw e
        } catch (e: IOException) {
            target.delete()
            connection?.disconnect()
            Result.failure(e)
        } catch (e: Throwable) {
            connection?.disconnect()
            throw e
        }
    }

    companion object {
        private const val APK_URL =
            "https://github.com/example-user/xash3d-fwgs-COF/releases/download/continuous/cry-of-fear-android.apk"
    }
}
