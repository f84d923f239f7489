/*
 * Hosts the library fragment and the app update offer. onCreate adds LibraryFragment and starts
 * UpdateCheckTask on the lifecycle scope; showUpdate presents a build that was found, and
 * downloadUpdate runs the APK download behind a progress dialog. The app_updater preferences are
 * shared by the check and the Later button.
 */
package su.dalbemex.cryoffear

import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.apkupdate.CommitInfo
import app.apkupdate.UpdateInstaller
import app.updatecheck.UpdateCheckTask
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.LinearProgressIndicator
import kotlinx.coroutines.launch
import su.dalbemex.cryoffear.ui.library.LibraryFragment

/** The start: the library screen, and one update check when first created. */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the fragment, and no second update check
        // starts.
        if (savedInstanceState != null) return
        val library = LibraryFragment()
        supportFragmentManager.beginTransaction().replace(android.R.id.content, library).setPrimaryNavigationFragment(library).commit()
        val preferences = getSharedPreferences("app_updater", MODE_PRIVATE)
        lifecycleScope.launch { UpdateCheckTask(UpdateInstaller(this@MainActivity), preferences, System.currentTimeMillis(), this@MainActivity).run() }
    }

    /** Offers the build with its release notes; "Later" holds the offer back for a day. */
    fun showUpdate(installer: UpdateInstaller, buildNum: Int, notes: List<CommitInfo>?, prefs: SharedPreferences) {
        val message = StringBuilder(getString(R.string.update_available_message, buildNum.toString()))
        // Each note adds a line "• sha subject"; with null notes only the heading remains.
        notes?.forEach { message.append("\n• ").append(it.sha).append(' ').append(it.subject) }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.update_available_title)
            .setMessage(message)
            .setPositiveButton(R.string.update) { _, _ -> downloadUpdate(installer) }
            .setNegativeButton(R.string.later) { _, _ ->
                prefs.edit().putInt("dismissed_buildnum", buildNum)
                    .putLong("dismiss_until_ms", System.currentTimeMillis() + 24 * 60 * 60 * 1000L).apply()
            }
            .show()
    }

    private fun downloadUpdate(installer: UpdateInstaller) {
        val indicator = LinearProgressIndicator(this)
        // The dialog cannot be cancelled, so it stays up until downloadApk returns.
        val dialog = MaterialAlertDialogBuilder(this).setTitle(R.string.update).setView(indicator).setCancelable(false).show()
        lifecycleScope.launch {
            // The callback skips a total of zero or less, which leaves the bar unchanged; 150,000
            // of 300,000 bytes sets it to 50.
            val result = installer.downloadApk { done, total ->
                if (total > 0) indicator.setProgressCompat((done * 100 / total).toInt(), false)
            }
            dialog.dismiss()
            // The failure's message goes into the toast, for example "Update failed: HTTP 404".
            result.exceptionOrNull()?.let {
                Toast.makeText(this@MainActivity, getString(R.string.update_failed, it.message), Toast.LENGTH_LONG).show()
            }
        }
    }
}
