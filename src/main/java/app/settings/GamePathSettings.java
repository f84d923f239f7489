/*
 * Backs the library screen's settings list and its game folder choice. onCreatePreferences points
 * the preference manager at app_preferences, inflates the list, fills in game_path and hooks its
 * button to showPathPicker. refreshPreference and showPathPicker both build their lists from
 * getPathCandidates, so the button appears only when the dialog would offer a real choice.
 */
package app.settings;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import app.listener.ServerOrPathClickListener;
import app.util.Closeables;

import su.dalbemex.cryoffear.R;
import su.dalbemex.cryoffear.ui.settings.GamePathPreference;

/**
 * The settings list of the library screen, kept in SharedPreferences "app_preferences".
 */
public final class GamePathSettings extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // This must come before setPreferencesFromResource so that values go to the same file that
        // getBaseDir reads game_path from.
        getPreferenceManager().setSharedPreferencesName("app_preferences");
        setPreferencesFromResource(R.xml.preferences, rootKey);
        GamePathPreference preference = findPreference("game_path");
        refreshPreference(preference);
        preference.pathListener = () -> {
            showPathPicker(preference);
            return Unit.INSTANCE;
        };
    }

    /** Shows the base folder and offers the change button when there is more than one place. */
    public final void refreshPreference(GamePathPreference preference) {
        // The internal folder is always in the list, so a size of two or more means at least one
        // external folder; with none the list is just filesDir and the button stays hidden.
        preference.showPathButton = getPathCandidates().size() >= 2;
        preference.setSummary(Closeables.getBaseDir(requireContext()).getAbsolutePath());
    }

    /** The app's external files folders that are mounted, then its internal one. */
    public final List<File> getPathCandidates() {
        Context context = requireContext();
        List<File> candidates = new ArrayList<>();
        for (File dir : context.getExternalFilesDirs(null)) {
            // getExternalFilesDirs gives null for a volume that is not available, so such slots
            // are skipped.
            if (dir != null) {
                candidates.add(dir);
            }
        }
        candidates.add(context.getFilesDir());
        return candidates;
    }

    public final void showPathPicker(GamePathPreference preference) {
        Context context = requireContext();
        List<File> candidates = getPathCandidates();
        String[] items = new String[candidates.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = candidates.get(i).getAbsolutePath();
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(R.string.select_storage_location);
        builder.setItems(items, new ServerOrPathClickListener(candidates, context, this, preference));
        builder.show();
    }
}
