/*
 * Runs one update check. It queries UpdateCheck on the IO dispatcher, records the check time, and
 * saves the remote build number. Unless the user has dismissed that build, it then fetches release
 * notes and asks the activity to show the update prompt.
 */
package app.updatecheck

import android.content.SharedPreferences
import app.apkupdate.Available
import app.apkupdate.UpdateCheck
import app.apkupdate.UpdateInstaller
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import su.dalbemex.cryoffear.MainActivity

class UpdateCheckTask(
    private val installer: UpdateInstaller,
    private val preferences: SharedPreferences,
    private val nowMillis: Long,
    private val activity: MainActivity,
) {
    suspend fun run() {
        val status = withContext(Dispatchers.IO) { UpdateCheck.check() }
        // Written even when no update is available, so last_check_ms records every completed
        // check.
        preferences.edit().putLong("last_check_ms", nowMillis).apply()

        if (status !is Available) return

        val info = status.info
        preferences.edit().putInt("remote_buildnum", info.buildNum).apply()

        if (shouldSkip(info.buildNum, nowMillis, preferences)) return

        // An empty tag name means there are no notes to fetch, and showUpdate receives null.
        val releaseNotes = if (info.tagName.isEmpty()) {
            null
        } else {
            withContext(Dispatchers.IO) { ReleaseNotes.fetch(info.tagName) }
        }
        activity.showUpdate(installer, info.buildNum, releaseNotes, preferences)
    }

    companion object {
        /**
         * True only when all three tests hold: the dismissed build is at least buildNum, buildNum
         * is below 4264, and the time is before dismiss_until_ms. For example, with dismissed
         * 4260, remote 4260 and an unexpired deadline, the check is skipped; remote 4270 fails the
         * second test, so the prompt shows. The defaults of -1 and 0 mean nothing is skipped
         * before a dismissal is stored.
         */
        private fun shouldSkip(
            buildNum: Int,
            nowMillis: Long,
            prefs: SharedPreferences,
        ): Boolean {
            val dismissedVersion = prefs.getInt("dismissed_buildnum", -1)
            return dismissedVersion >= buildNum &&
                buildNum - 4250 < 14 &&
                nowMillis < prefs.getLong("dismiss_until_ms", 0L)
        }
    }
}
