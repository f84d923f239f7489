/*
 * Checks the settings list in MainActivity: the game folder row and its change dialog, the default
 * arguments, the volume-button switch, and the crash-log screen with its detail dialog and back
 * navigation. Rows are read from the RecyclerView after a manual measure and layout. Values are
 * read back from app_preferences to confirm each row stores what it shows.
 */
package su.dalbemex.cryoffear.ui.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.util.Closeables;
import host.FakeHosts;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import su.dalbemex.cryoffear.MainActivity;
import su.dalbemex.cryoffear.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private FakeHosts hosts;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        hosts = FakeHosts.start();
    }

    @After
    public void stop() {
        hosts.stop();
    }

    private View row(int position) {
        idle();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The list is measured and laid out at a fixed 800 by 2000 size after idling, so the
        // requested positions have bound view holders. findViewHolderForAdapterPosition returns
        // null for a position without one.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void settingsListKeepsAppPreferences() {
        launch();
        SharedPreferences prefs = activity.getSharedPreferences("app_preferences", 0);
        assertEquals(Closeables.getBaseDir(activity).getPath(), text(row(0), android.R.id.summary));
        assertEquals("-console -log", text(row(1), android.R.id.summary));
        // The default arguments are both shown and stored in the preferences.
        assertEquals("-console -log", prefs.getString("arguments", null));
        // Clicking the row flips use_volume_buttons from its false default to true.
        row(2).performClick();
        assertTrue(prefs.getBoolean("use_volume_buttons", false));
        assertEquals("Crash logs", text(row(3), android.R.id.title));
    }

    @Test
    public void changeGameFolderSavesAndRefreshes() {
        launch();
        row(0).findViewById(R.id.game_path_change).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The folder dialog offers two choices. Choosing the second sets the base folder to the
        // app's files directory, refreshes the row summary and closes the dialog.
        assertEquals(2, dialog.getListView().getCount());
        dialog.getListView().performItemClick(null, 1, 1);
        File dir = activity.getFilesDir();
        assertEquals(dir, Closeables.getBaseDir(activity));
        assertEquals(dir.getPath(), text(row(0), android.R.id.summary));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void crashLogsNewestFirstShowTheirFiles() throws Exception {
        File history = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crashes/history");
        File old = new File(history, "old"), recent = new File(history, "recent");
        assertTrue(old.mkdirs() && recent.mkdirs());
        java.nio.file.Files.writeString(new File(recent, "log.txt").toPath(), "boom");
        // Only the modification times decide the order: the folder with the later time must be
        // listed first.
        old.setLastModified(1000000000000L);
        recent.setLastModified(1700000000000L);
        launch();
        row(3).performClick();
        View first = row(0);
        // The title is that time formatted as yyyy-MM-dd HH:mm:ss in the default time zone, and
        // the summary is the folder name.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(1700000000000L)), text(first, android.R.id.title));
        assertEquals("old", text(row(1), android.R.id.summary));
        first.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Opening an entry shows the contents of its log file in a dialog.
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("boom"));
        dialog.dismiss();
        // Back leaves the crash-log list for the settings list without finishing the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("Game folder", text(row(0), android.R.id.title));
        assertEquals("Crash logs", text(row(3), android.R.id.title));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void crashLogsEmpty() {
        launch();
        row(3).performClick();
        // With no history folder the list still has exactly one row, a "No crash logs"
        // placeholder.
        assertEquals("No crash logs", text(row(0), android.R.id.title));
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }
}
