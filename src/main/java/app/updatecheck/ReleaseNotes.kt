/*
 * Fetches commit summaries for a release tag from the GitHub REST API in one blocking call, and
 * turns every failure into a null result.
 */
package app.updatecheck

import android.util.Log
import app.apkupdate.CommitInfo
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray

object ReleaseNotes {
    /** The last ten commits of a release tag, as short sha and first message line; null on failure. */
    fun fetch(tag: String): List<CommitInfo>? {
        var conn: HttpURLConnection? = null
        return try {
            // The tag is URL-encoded so that characters such as & or spaces cannot break the query
            // string.
            val url = "https://api.github.com/repos/example-dev/xash3d-fwgs-COF/commits?sha=${URLEncoder.encode(tag, "UTF-8")}&per_page=10"
            conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.setRequestProperty("Accept", "application/vnd.github+json")
            // Any status other than 200 returns null; finally still disconnects.
            if (conn.responseCode != 200) return null
            val commits = JSONArray(conn.inputStream.bufferedReader().use { it.readText() })
            List(commits.length()) { i ->
                val commit = commits.getJSONObject(i)
                // From sha "abcdef123456" and message "Fix saves\n\nmore" this yields "abcdef1"
                // and "Fix saves".
                CommitInfo(commit.getString("sha").take(7), commit.getJSONObject("commit").getString("message").lineSequence().first())
            }
        } catch (e: Exception) {
            Log.w("AppUpdater", "Release notes fetch failed: ${e.message}")
            null
        } finally {
            conn?.disconnect()
        }
    }
}
