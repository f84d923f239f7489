/*
 * Shows the app's saved crash reports as a settings list, with one entry per subdirectory of
 * crashes/history in the app's private files directory, or a single non-selectable placeholder
 * when there are none. The screen is built in code rather than inflated from XML.
 * populateCrashLogs clears and refills it both on creation and on every resume, so reports written
 * while the screen was in the background appear when the user returns. Tapping an entry hands the
 * fragment and that report's directory to CrashLogClickListener.
 */
package su.dalbemex.cryoffear.ui.settings;

import androidx.preference.PreferenceFragmentCompat;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import crashlogs.CrashLogClickListener;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import androidx.preference.PreferenceManager;

import kotlin.collections.CollectionsKt;

import sorting.FileModifiedComparator;

import su.dalbemex.cryoffear.R;

public final class CrashLogsFragment extends PreferenceFragmentCompat {
    @Override
    public final void onResume() {
        super.onResume();

        // Rebuilt on each resume so the list matches the directory's current contents.
        populateCrashLogs();
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        final PreferenceManager manager = getPreferenceManager();

        final Context context = requireContext();

        final PreferenceScreen preferenceScreen = manager.createPreferenceScreen(context);

        // The empty screen must be installed before populateCrashLogs runs, because that method
        // reads it back through getPreferenceScreen.
        setPreferenceScreen(preferenceScreen);

        populateCrashLogs();
    }

    public final void populateCrashLogs() {
        final Context context = requireContext();
        final PreferenceScreen preferenceScreen = getPreferenceScreen();
        // Remove every existing entry before the list is rebuilt.
        // Ask the attached adapter to resync the preference hierarchy, as removeAll does.
        preferenceScreen.removeAll();
        // listFiles returns null when the directory does not exist yet or cannot be read, and the
        // else branch below turns that into an empty list.
        final File[] files = new File(context.getFilesDir(), "crashes/history").listFiles();
        final List<File> sortedCrashDirs;
        if (files != null) {
            final List<File> crashDirs = new ArrayList<>();
            for (final File file : files) {
                // Only subdirectories count as reports; loose files in the history directory are
                // ignored.
                if (file.isDirectory()) {
                    crashDirs.add(file);
                }
            }
            sortedCrashDirs = CollectionsKt.sortedWith(crashDirs, new FileModifiedComparator(5));
        } else {
            sortedCrashDirs = CollectionsKt.emptyList();
        }
        if (sortedCrashDirs.isEmpty()) {
            final PreferenceGroup preferenceGroup = getPreferenceScreen();
            final Preference preference = new Preference(context, null);
            final String string = preference.getContext().getString(R.string.crash_logs_empty);
            // The text is written only when it differs from the current value.
            if (!TextUtils.equals(string, preference.getTitle())) {
                preference.setTitle(string);
            }
            if (preference.isSelectable()) {
                preference.setSelectable(false);
            }
            preferenceGroup.addPreference(preference);
        } else {
            // Locale.US keeps the digits and layout fixed whatever the device language. One
            // formatter is reused for every entry in the loop.
            final DateFormat logDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            for (final File file : sortedCrashDirs) {
                final PreferenceGroup preferenceGroup = getPreferenceScreen();
                final Preference preference = new Preference(context, null);
                final String dateText = logDateFormat.format(new Date(file.lastModified()));
                if (!TextUtils.equals(dateText, preference.getTitle())) {
                    preference.setTitle(dateText);
                }
                // The directory name goes in the summary, so two entries with the same timestamp
                // can still be told apart.
                preference.setSummary(file.getName());
                preference.setOnPreferenceClickListener(new CrashLogClickListener(this, file));
                preferenceGroup.addPreference(preference);
            }
        }
    }
}
