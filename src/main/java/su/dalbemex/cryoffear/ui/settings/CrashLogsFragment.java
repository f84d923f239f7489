package su.dalbemex.cryoffear.ui.settings;

import a.j_2;

import android.content.Context;
import android.os.Handler;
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

import l1.r_2;
import l1.u_2;
import l1.w_2;

import sorting.FileModifiedComparator;

import su.dalbemex.cryoffear.R;

import v2.h;
import v2.p_2;

public final class CrashLogsFragment extends r_2 {
    @Override
    public final void I() {
        this.D = true;

        // The list is rebuilt on each call, so crash directories added or deleted since the last
        // build are picked up.
        populateCrashLogs();
    }

    @Override
    public final void X(String rootKey) {
        final w_2 manager = this.W;

        final Context context = this.Q();

        final PreferenceScreen preferenceScreen = new PreferenceScreen(context, null);

        preferenceScreen.j(manager);

        this.Y(preferenceScreen);

        populateCrashLogs();
    }

    public final void populateCrashLogs() {
        final Context context = this.Q();
        final PreferenceScreen preferenceScreen = this.W.g;
        // Remove every existing entry before the list is rebuilt.
        synchronized (preferenceScreen) {
            final ArrayList<Preference> list = preferenceScreen.O;
            // Runs once per entry present at the start and always takes index 0, relying on each
            // removal to drop that entry from the list.
            for (int i = list.size() - 1; i >= 0; i--) {
                final Preference preference = list.get(0);
                preferenceScreen.C(preference);
            }
        }
        // Ask the attached adapter to resync the preference hierarchy.
        final u_2 adapter = preferenceScreen.F;
        if (adapter != null) {
            final Handler handler = adapter.h;
            final j_2 runnable = adapter.i;
            // Dropping a pending post first keeps at most one queued run of the same runnable.
            handler.removeCallbacks(runnable);
            handler.post(runnable);
        }
        final File[] files = new File(context.getFilesDir(), "crashes/history").listFiles();
        final List<File> sortedCrashDirs;
        // listFiles returns null when crashes/history is missing or unreadable; that case skips
        // the scan.
        if (files != null) {
            final List<File> crashDirs = new ArrayList<>();
            for (final File file : files) {
                // Only directories count as crash entries; loose files in history are ignored.
                if (file.isDirectory()) {
                    crashDirs.add(file);
                }
            }
            sortedCrashDirs = h.q0(crashDirs, new FileModifiedComparator(5));
        } else {
            sortedCrashDirs = p_2.a;
        }
        if (sortedCrashDirs.isEmpty()) {
            final PreferenceGroup preferenceGroup = this.W.g;
            final Preference preference = new Preference(context, null);
            final String string = preference.a.getString(R.string.crash_logs_empty);
            // The text is written, and g() called, only when it differs from the current value.
            if (!TextUtils.equals(string, preference.g)) {
                preference.g = string;
                preference.g();
            }
            if (preference.p) {
                preference.p = false;
                preference.g();
            }
            preferenceGroup.z(preference);
        } else {
            // Locale.US keeps digits and separators the same whatever the device locale.
            final DateFormat logDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            for (final File file : sortedCrashDirs) {
                final PreferenceGroup preferenceGroup = this.W.g;
                final Preference preference = new Preference(context, null);
                // lastModified returns 0 if the directory vanished after listing, which formats as
                // the epoch in the device time zone.
                final String dateText = logDateFormat.format(new Date(file.lastModified()));
                if (!TextUtils.equals(dateText, preference.g)) {
                    preference.g = dateText;
                    preference.g();
                }
                preference.v(file.getName());
                // Each entry's listener holds this fragment and its own directory.
                preference.e = new CrashLogClickListener(this, file);
                preferenceGroup.z(preference);
            }
        }
    }
}
