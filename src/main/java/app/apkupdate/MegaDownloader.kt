/*
 * Downloads one archive, optionally decrypting it with AES-CTR, and then verifies or extracts it.
 * startDownload runs on Dispatchers.IO and chains three steps: requestDownloadInfo asks the Mega
 * API for a URL, size and key; downloadFile streams the body into the output file and resumes with
 * a Range header; verifyArchive checks the result. downloadChunked is a second path that fetches
 * the encrypted file in 4 MiB pieces, and extractArchive unpacks the cryoffear/ entries. Every
 * decryption goes through createCipher, whose counter comes from a byte offset, so resume offsets
 * are kept at multiples of 16.
 */
package app.apkupdate

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import download.DownloadListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import app.util.FormatUtils
import su.dalbemex.cryoffear.R
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.coroutineContext

/**
 * The context supplies the string resources for status text and error messages.
 */
class MegaDownloader(val context: Context) {

    /**
     * Private preferences store opened at construction and exposed to Java callers as a plain
     * field.
     */
    @JvmField
    val prefs: SharedPreferences =
        context.getSharedPreferences("game_data_downloader", Context.MODE_PRIVATE)

    companion object {
        // The AES key is the XOR of both key halves; the CTR nonce is the first 8 bytes of the second half
        fun getKey(): MegaKey {
            // The decode flags select the URL-safe alphabet with no padding, which must match how
            // the string is written.
            val key = Base64.decode(
                "1aKJRurbIxsYV11r1TDcZ04VKkpUB-wTD2Uuv_lOUgU",
                Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
            )
            // The XOR loop reads indices 0 to 31 and the nonce copy reads 16 to 23, so a shorter
            // array fails here with IllegalStateException.
            check(key.size >= 32) { "Invalid Mega key length: ${key.size}" }
            val aes = ByteArray(16)
            for (i in 0 until 16) {
                aes[i] = (key[i].toInt() xor key[16 + i].toInt()).toByte()
            }
            return MegaKey(aes, key.copyOfRange(16, 24))
        }

        // The IV is the 8-byte nonce followed by the block index position/16. For example,
        // position 65536 gives block 4096, so the keystream starts at that byte. position must be
        // a multiple of 16, because any remainder is dropped by the division.
        fun createCipher(key: MegaKey, position: Long): Cipher {
            val block = position / 16L
            val iv = ByteArray(16)
            System.arraycopy(key.nonce, 0, iv, 0, 8)
            // ByteBuffer defaults to big-endian, so the block number fills IV bytes 8 to 15 with
            // the most significant byte first.
            ByteBuffer.wrap(iv, 8, 8).putLong(block)
            return Cipher.getInstance("AES/CTR/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(key.aesKey, "AES"), IvParameterSpec(iv))
            }
        }

        // The check ignores case, and extractArchive uses it to leave these files out. Any name
        // ending in ".a" also counts, for example "data.a".
        fun isBinaryFile(name: String): Boolean {
            val l = name.lowercase()
            return l.endsWith(".exe") || l.endsWith(".dll") || l.endsWith(".so")
                    || l.endsWith(".a") || l.endsWith(".bat") || l.endsWith(".dylib") || l.endsWith(".asi")
        }
    }

    // ── HTTP GET download with resume ──

    suspend fun downloadFile(
        serverType: Server,
        info: ResolvedDownload,
        outputFile: File,
        onProgress: DownloadProgress,
        reporter: (String) -> Unit
    ) {
        val expectedSize = info.expectedSize
        var existingBytes = if (outputFile.isFile) outputFile.length() else 0L
        // When decrypting, the resume point is rounded down to a 16-byte boundary so the counter
        // from createCipher lines up. For example, 1000 existing bytes become 992.
        if (info.megaKey != null && existingBytes > 0L) {
            existingBytes = (existingBytes / 16L) * 16L
        }
        // A file longer than expected cannot be a partial copy of this download, so it is deleted
        // and the download restarts from zero.
        if (existingBytes > expectedSize) {
            outputFile.delete()
            existingBytes = 0L
        }
        // The file is already complete, so 100% is reported and no connection is opened.
        if (existingBytes == expectedSize) {
            onProgress(expectedSize, expectedSize)
            return
        }

        var redirectUrl = info.url
        var connection: HttpURLConnection? = null
        var redirectCount = 0

        // Redirects are followed by hand so the Range header is sent again on every hop. Location
        // is resolved against the current URL, which also handles relative locations.
        while (redirectCount < 8) {
            val url = URL(redirectUrl)
            val conn = url.openConnection() as HttpURLConnection
            connection = conn
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 20_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("User-Agent", "Mozilla/5.0")
            if (existingBytes > 0) conn.setRequestProperty("Range", "bytes=$existingBytes-")

            val responseCode = conn.responseCode
            // Any status outside 3xx ends the loop, leaving this connection in connection.
            if (responseCode !in 300..399) break

            val location = conn.getHeaderField("Location")
            conn.disconnect()
            if (location.isNullOrBlank()) throw Exception("Redirect with no Location header")
            redirectUrl = URL(URL(redirectUrl), location).toString()
            redirectCount++
        }
        // After 8 redirects the last connection is dropped, so the next line throws.
        if (redirectCount >= 8) connection = null

        val conn = connection ?: throw Exception("Too many HTTP redirects")
        try {
            val statusCode = conn.responseCode
            val serverName = context.getString(serverType.nameRes)

            // HTTP 509 passes true as the third DownloadException argument, while 403, 404, 410
            // and 451 pass false. Any other status except 200 and 206 throws a plain Exception.
            if (statusCode == 509) {
                throw DownloadException("$serverName bandwidth limit exceeded (HTTP 509)", serverType, true)
            }
            if (statusCode == 403 || statusCode == 404 || statusCode == 410 || statusCode == 451) {
                throw DownloadException("$serverName returned HTTP $statusCode", serverType, false)
            }
            if (statusCode != 200 && statusCode != 206) {
                throw Exception("$serverName returned HTTP $statusCode")
            }

            // A 200 reply to a Range request carries the whole file, so writing restarts at offset
            // 0.
            val resumed = existingBytes > 0 && statusCode == 206
            if (!resumed) existingBytes = 0L
            val contentLength = conn.contentLengthLong
            // With a 206 reply, Content-Length counts only the remaining bytes, so the total is
            // existing plus length, for example 1000 + 500 = 1500. With no length header, the
            // expected size is used.
            val totalBytes = when {
                resumed && contentLength > 0 -> existingBytes + contentLength
                contentLength > 0 -> contentLength
                else -> expectedSize
            }

            // The cipher counter starts at the resume offset, which is 0 when the download did not
            // resume.
            val cipher = info.megaKey?.let { createCipher(it, existingBytes) }
            var downloaded = existingBytes
            var lastUpdateTime = 0L
            val buf = ByteArray(65536)

            onProgress(downloaded, totalBytes)
            reporter(context.getString(R.string.download_status_downloading, FormatUtils.formatSize(downloaded), FormatUtils.formatSize(totalBytes)))

            conn.inputStream.use { input ->
                RandomAccessFile(outputFile, "rw").use { raf ->
                    raf.seek(if (resumed) existingBytes else 0L)
                    // A fresh download truncates the file so no old bytes remain past what this
                    // response writes.
                    if (!resumed) raf.setLength(0)

                    while (true) {
                        // If the coroutine was cancelled, this throws between reads. The file is
                        // closed but not deleted, so a later call can resume from it.
                        coroutineContext.ensureActive()
                        val read = input.read(buf)
                        if (read == -1) break
                        if (cipher == null) {
                            raf.write(buf, 0, read)
                        } else {
                            // CTR output matches the input length overall, but update may return
                            // null or an empty array, which is why the check follows.
                            val out = cipher.update(buf, 0, read)
                            if (out != null && out.isNotEmpty()) raf.write(out)
                        }
                        // Progress counts bytes received from the network, not decrypted bytes
                        // written.
                        downloaded += read
                        val now = System.currentTimeMillis()
                        // Updates are limited to one every 250 ms, and one is forced once the
                        // total is reached.
                        if (now - lastUpdateTime >= 250 || downloaded >= totalBytes) {
                            lastUpdateTime = now
                            onProgress(downloaded, totalBytes)
                            reporter(context.getString(R.string.download_status_downloading, FormatUtils.formatSize(downloaded), FormatUtils.formatSize(totalBytes)))
                        }
                    }
                    if (cipher != null) {
                        // doFinal writes out any bytes that update held back.
                        val finalBytes = cipher.doFinal()
                        if (finalBytes != null && finalBytes.isNotEmpty()) raf.write(finalBytes)
                    }
                }
            }
        } finally {
            // The connection is disconnected on success, on failure and on cancellation.
            conn.disconnect()
        }
    }

    // ── Mega chunked download with resume ──

    suspend fun downloadChunked(
        info: ResolvedDownload,
        outputFile: File,
        onProgress: DownloadProgress,
        reporter: (String) -> Unit
    ) {
        // With no key there is nothing to decrypt, so the method returns silently.
        val megaKey = info.megaKey ?: return
        val totalBytes = info.expectedSize
        var downloaded = if (outputFile.isFile) outputFile.length() else 0L
        // The offset is rounded down to a multiple of 16 so the counter aligns, and setLength
        // below then cuts off the tail. For example, 5000 bytes become 4992.
        if (downloaded > 0L) downloaded = (downloaded / 16L) * 16L
        if (downloaded > totalBytes) {
            outputFile.delete()
            downloaded = 0L
        }
        if (downloaded == totalBytes) {
            onProgress(totalBytes, totalBytes)
            return
        }

        val cipher = createCipher(megaKey, downloaded)
        var lastUpdateTime = 0L
        val buf = ByteArray(65536)

        onProgress(downloaded, totalBytes)
        reporter(context.getString(R.string.download_status_downloading, FormatUtils.formatSize(downloaded), FormatUtils.formatSize(totalBytes)))

        RandomAccessFile(outputFile, "rw").use { raf ->
            raf.seek(downloaded)
            raf.setLength(downloaded)

            while (downloaded < totalBytes) {
                coroutineContext.ensureActive()
                // Each request covers at most 4 MiB, and the end is inclusive. For example, from
                // offset 0 with a total of 10,000,000 bytes the first range is 0-4194303, and the
                // last range ends at total-1.
                val rangeEnd = minOf(downloaded + (1024 * 1024 * 4), totalBytes) - 1
                // The byte range goes into the URL as a "/start-end" path suffix rather than a
                // Range header.
                val rangedUrl = "${info.url}/$downloaded-$rangeEnd"

                val conn = URL(rangedUrl).openConnection() as HttpURLConnection
                conn.connectTimeout = 20_000
                conn.readTimeout = 30_000
                conn.setRequestProperty("User-Agent", "Mozilla/5.0")

                try {
                    val statusCode = conn.responseCode
                    val serverName = context.getString(R.string.server_mega)
                    if (statusCode == 509) {
                        throw DownloadException("$serverName bandwidth limit exceeded (HTTP 509)", Server.MEGA, true)
                    }
                    if (statusCode == 403 || statusCode == 404 || statusCode == 410 || statusCode == 451) {
                        throw DownloadException("$serverName returned HTTP $statusCode", Server.MEGA, false)
                    }
                    if (statusCode != 200 && statusCode != 206) {
                        throw Exception("$serverName returned HTTP $statusCode")
                    }

                    // downloaded grows only by bytes actually read, so if a response ends early
                    // the next range starts where it stopped.
                    conn.inputStream.use { input ->
                        while (true) {
                            coroutineContext.ensureActive()
                            val read = input.read(buf)
                            if (read == -1) break
                            // One cipher serves every range. Its counter carries on across
                            // requests because the ranges are contiguous.
                            val out = cipher.update(buf, 0, read)
                            if (out != null && out.isNotEmpty()) raf.write(out)
                            downloaded += read
                            val now = System.currentTimeMillis()
                            if (now - lastUpdateTime >= 250 || downloaded >= totalBytes) {
                                lastUpdateTime = now
                                onProgress(downloaded, totalBytes)
                                reporter(context.getString(R.string.download_status_downloading, FormatUtils.formatSize(downloaded), FormatUtils.formatSize(totalBytes)))
                            }
                        }
                    }
                } finally {
                    conn.disconnect()
                }
            }
            // doFinal writes out any bytes the cipher held back after the last range.
            val finalBytes = cipher.doFinal()
            if (finalBytes != null && finalBytes.isNotEmpty()) raf.write(finalBytes)
        }
    }

    // ── ZIP extraction ──

    suspend fun extractArchive(
        archive: File,
        targetDir: File,
        onProgress: DownloadProgress,
        reporter: (String) -> Unit
    ) {
        ZipFile(archive).use { zipFile ->
            val entries = ArrayList<ZipEntry>()
            var totalSize = 0L
            // The first pass keeps directories and non-binary files under cryoffear/ (in any case)
            // and sums their declared sizes for progress. Entries of unknown size (-1) add nothing
            // to the sum.
            zipFile.entries().let { enumeration ->
                while (enumeration.hasMoreElements()) {
                    val entry = enumeration.nextElement()
                    // Backslashes are changed to forward slashes so archives built with Windows
                    // separators still match.
                    val name = entry.name.replace('\\', '/')
                    if (!name.lowercase().startsWith("cryoffear/")) continue
                    if (entry.isDirectory || !isBinaryFile(name)) {
                        entries.add(entry)
                        if (!entry.isDirectory && entry.size > 0) totalSize += entry.size
                    }
                }
            }

            if (entries.isEmpty()) throw Exception("No cryoffear/ files found in archive")

            val targetDirCanonical = targetDir.canonicalFile
            var processedSize = 0L
            var lastUpdateTime = 0L
            val buf = ByteArray(65536)

            for (entry in entries) {
                // The path is rebuilt with a lowercase cryoffear/ prefix whatever the entry's
                // case. For example, "CryOfFear/a.txt" becomes "cryoffear/a.txt".
                val relativePath = "cryoffear/" + entry.name.replace('\\', '/').substring("cryoffear/".length)
                // Canonicalising resolves ".." segments, and the check below rejects any result
                // outside targetDir. An entry such as "cryoffear/../../x" therefore throws
                // SecurityException.
                val outFile = File(targetDirCanonical, relativePath).canonicalFile

                if (!outFile.path.startsWith(targetDirCanonical.path + File.separator)) {
                    throw SecurityException("Blocked unsafe zip path: $relativePath")
                }

                if (entry.isDirectory) {
                    outFile.mkdirs()
                    continue
                }

                outFile.parentFile?.mkdirs()
                // The CRC and the byte count are computed while copying, so each entry is checked
                // without a second read.
                val crc = CRC32()
                var entrySize = 0L

                zipFile.getInputStream(entry).use { input ->
                    FileOutputStream(outFile).use { out ->
                        while (true) {
                            coroutineContext.ensureActive()
                            val read = input.read(buf)
                            if (read == -1) break
                            out.write(buf, 0, read)
                            crc.update(buf, 0, read)
                            entrySize += read
                            processedSize += read
                            val now = System.currentTimeMillis()
                            // This loop only sends timed updates; the final 100% report comes
                            // after all entries are done.
                            if (now - lastUpdateTime >= 250) {
                                lastUpdateTime = now
                                onProgress(processedSize, totalSize)
                                reporter(context.getString(
                                    R.string.download_status_extracting,
                                    FormatUtils.formatSize(processedSize), FormatUtils.formatSize(totalSize)))
                            }
                        }
                    }
                }

                // A size of -1 means unknown and skips this check. On a mismatch the bad file is
                // deleted and extraction stops, but files already written stay in place.
                if (entry.size >= 0 && entrySize != entry.size) {
                    outFile.delete()
                    throw Exception("Corrupt entry ${entry.name}: size mismatch")
                }
                // A CRC of -1 means unknown and skips this check.
                if (entry.crc != -1L && crc.value != entry.crc) {
                    outFile.delete()
                    throw Exception("Corrupt entry ${entry.name}: CRC mismatch")
                }
            }
            onProgress(totalSize, totalSize)
        }
    }

    // ── API helpers ──

    fun requestDownloadInfo(): ResolvedDownload {
        // Builds a JSON array holding one command object, whose fields are sent as written.
        val body = JSONArray().put(
            JSONObject().apply {
                put("a", "g"); put("g", 1); put("ssl", 2)
                put("p", "GywFHawD")
            }
        )
        val bodyBytes = body.toString().toByteArray()

        val conn = URL("https://g.api.mega.co.nz/cs?id=1").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = 15_000
        conn.readTimeout = 15_000
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("User-Agent", "Mozilla/5.0")

        try {
            conn.outputStream.use { it.write(bodyBytes) }
            val responseCode = conn.responseCode
            // A non-2xx reply is reported as a DownloadException with false as the third argument,
            // like the other API failures below.
            if (responseCode !in 200..299) throw DownloadException("Mega.nz API error (HTTP $responseCode)", Server.MEGA, false)

            val response = conn.inputStream.bufferedReader().use { it.readText() }
            // The reply is an array. Element 0 is either a numeric error code or an object holding
            // the result.
            val elem = JSONArray(response).opt(0)
            // After this check, elem is smart-cast to JSONObject for the lines below.
            when (elem) {
                is Number -> throw DownloadException("Mega.nz returned error ${elem.toInt()}", Server.MEGA, false)
                !is JSONObject -> throw DownloadException("Unexpected Mega.nz response", Server.MEGA, false)
            }
            if (elem.has("e")) throw DownloadException("Mega.nz returned error ${elem.optInt("e")}", Server.MEGA, false)

            var downloadUrl = elem.optString("g")
            if (downloadUrl.startsWith("http://")) {
                downloadUrl = if (downloadUrl.startsWith("http://")) downloadUrl.substring(7) else downloadUrl
                downloadUrl = "https://$downloadUrl"
            }
            // Field s is the size. A missing or non-positive value falls back to the same constant
            // that verifyArchive requires.
            val expectedSize = elem.optLong("s", 2774149259L)
            // optString returns an empty string when g is absent, and that case is rejected here.
            if (downloadUrl.isNullOrBlank()) throw DownloadException("Mega.nz did not return a download URL", Server.MEGA, false)
            // Attaching the key from getKey makes downloadFile decrypt the stream.
            return ResolvedDownload(downloadUrl, if (expectedSize > 0) expectedSize else 2774149259L, getKey())
        } finally {
            conn.disconnect()
        }
    }

    // ── Verification ──

    fun verifyArchive(file: File) {
        if (!file.isFile) throw Exception("Downloaded archive is missing")
        // The file length must equal the fixed constant exactly, so a partial or longer file fails
        // before the zip is opened.
        if (file.length() != 2774149259L) {
            throw Exception(
                "Archive size mismatch: got ${file.length()} bytes, expected 2774149259 bytes")
        }
        var uncompressedSize = 0L
        var hasLibList = false
        // The loop sums the declared sizes of all entries, skipping zero and unknown sizes, and
        // looks for liblist.gam with case ignored.
        ZipFile(file).use { zip ->
            val entries = zip.entries()
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                if (entry.size > 0L) uncompressedSize += entry.size
                if (entry.name.equals("cryoffear/liblist.gam", ignoreCase = true)) hasLibList = true
            }
        }
        // The summed uncompressed size must also equal a fixed constant.
        if (uncompressedSize != 4695601334L) {
            throw Exception("Archive uncompressed size mismatch: got $uncompressedSize bytes, expected 4695601334 bytes")
        }
        if (!hasLibList) throw Exception("Archive is missing cryoffear/liblist.gam")
    }

    /**
     * Runs the fetch, download and verify chain on Dispatchers.IO. runCatching turns any
     * exception, cancellation included, into a failed Result instead of throwing it.
     */
    @JvmName("startDownload")
    suspend fun startDownload(
        serverType: Server,
        outputFile: File,
        onProgress: DownloadProgress,
        reporter: DownloadListener
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val info = requestDownloadInfo()
            // This always takes the single-stream path. serverType only picks the name and tag
            // used in error messages.
            downloadFile(serverType, info, outputFile, onProgress, reporter)
            // Verification runs only when the download returned normally.
            verifyArchive(outputFile)
        }
    }
}
