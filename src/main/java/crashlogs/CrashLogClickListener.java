/*
 * Preference click handler that turns one crash folder into a readable dialog. It gathers the
 * folder's files in name order, joins each file's name with its full text, and shows the result
 * using the fragment's context.
 */
package crashlogs;

import androidx.preference.Preference;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.util.Arrays;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import su.dalbemex.cryoffear.ui.settings.CrashLogsFragment;

/**
 * Shows the text of every file in one crash folder, in a dialog titled with the folder's name.
 */
public final class CrashLogClickListener implements Preference.OnPreferenceClickListener {
    public final CrashLogsFragment fragment;
    public final File dir;

    public CrashLogClickListener(CrashLogsFragment crashLogsFragment, File file) {
        this.fragment = crashLogsFragment;
        this.dir = file;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        StringBuilder text = new StringBuilder();
        // listFiles is null when the folder is missing or unreadable; the dialog then opens with
        // an empty message.
        File[] files = this.dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                // Subfolders are skipped, and each file is read whole as UTF-8.
                if (file.isFile()) {
                    text.append(file.getName()).append('\n').append(FilesKt.readText(file, Charsets.UTF_8)).append('\n');
                }
            }
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.fragment.requireContext());
        builder.setTitle(this.dir.getName());
        builder.setMessage(text);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
        // true marks the click as handled.
        return true;
    }
}
