/*
 * Covers the library screen apart from the download service: the first-run prompt, the about
 * dialog, the Discord link, and starting the engine through XashActivity. Unlike DownloadFixture,
 * setup leaves first_run_checked unset, so each test decides through checked() or install()
 * whether the prompt appears. Fake hosts are still started and the shared download state reset to
 * Idle.
 */
package su.dalbemex.cryoffear.ui.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.apkupdate.Idle;
import app.util.Closeables;
import host.FakeHosts;

import java.io.File;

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
import su.dalbemex.cryoffear.XashActivity;
import su.dalbemex.cryoffear.model.DownloadService;

@RunWith(RobolectricTestRunner.class)
public class LibraryFragmentTest {
    private FakeHosts hosts;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences firstRun = app.getSharedPreferences("game_data_downloader", Context.MODE_PRIVATE);
    private final String base = Closeables.getBaseDir(app).getAbsolutePath();

    @Before
    public void startHosts() throws Exception {
        hosts = FakeHosts.start();
        DownloadService.downloadState.setState(Idle.INSTANCE);
    }

    @After
    public void stopHosts() {
        hosts.stop();
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void install() throws Exception {
        File dir = new File(base, "cryoffear");
        dir.mkdirs();
        // An empty liblist.gam under cryoffear in the base folder is enough for the screen to
        // treat the game data as installed.
        new File(dir, "liblist.gam").createNewFile();
    }

    private void checked() {
        firstRun.edit().putBoolean("first_run_checked", true).commit();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Collects the text of every TextView under v, depth first, each followed by "|", so
     * assertions can search a dialog whatever its layout. A TextView ends the descent, and other
     * non-group views add nothing.
     */
    private static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        String s = "";
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += text(((ViewGroup) v).getChildAt(i));
        return s;
    }

    private static String shown() {
        // Walks the whole decor view, so text in custom dialog views is found, not just the
        // standard message.
        return text(dialog().getWindow().getDecorView());
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private static void clickView(MainActivity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    @Test
    public void firstRunDownloadNowMarksCheckedAndConfirms() {
        start();
        assertTrue(shown().contains("Game data will be downloaded to " + base));
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(firstRun.getBoolean("first_run_checked", false));
        // The positive button on the first-run prompt saves the flag, then shows the download
        // confirm dialog.
        assertTrue(shown().contains("Download the game data"));
    }

    @Test
    public void firstRunNoThanksMarksChecked() {
        start();
        AlertDialog prompt = dialog();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(firstRun.getBoolean("first_run_checked", false));
        // The negative button saves the flag and closes the prompt without opening another dialog,
        // so the latest dialog is still the prompt.
        assertFalse(prompt.isShowing());
        assertSame(prompt, dialog());
    }

    @Test
    public void installedGameMarksCheckedWithoutPrompt() throws Exception {
        install();
        start();
        // With game data present, the flag is set at start and no dialog is shown.
        assertTrue(firstRun.getBoolean("first_run_checked", false));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void noPromptOnceChecked() {
        checked();
        start();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aboutShowsHtmlAndOpensSource() {
        checked();
        MainActivity a = start();
        clickView(a, R.id.infoButton);
        String s = shown();
        // The about text is rendered from HTML: the line break shows as \n and the source link as
        // its label, then the TextView's closing |.
        assertTrue(s, s.contains("Cry of Fear for Android.\nSource: GitHub|"));
        click(AlertDialog.BUTTON_NEUTRAL);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(a.getString(R.string.about_source_url), i.getDataString());
    }

    private Intent run() throws Exception {
        install();
        MainActivity a = start();
        clickView(a, R.id.runButton);
        Intent i = shadowOf(a).getNextStartedActivity();
        // The engine is started in XashActivity with gamedir valve and basedir set to the game
        // folder. The game itself is chosen by -game in argv.
        assertEquals(XashActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("valve", i.getStringExtra("gamedir"));
        assertEquals(base, i.getStringExtra("basedir"));
        return i;
    }

    @Test
    public void runStartsEngine() throws Exception {
        Intent i = run();
        // Default argv is "-game cryoffear" followed by the default arguments preference "-console
        // -log"; volume buttons are off by default.
        assertEquals("-game cryoffear -console -log", i.getStringExtra("argv"));
        assertFalse(i.getBooleanExtra("usevolume", true));
    }

    @Test
    public void runWithChangedArgumentsAndVolume() throws Exception {
        app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).edit()
                .putString("arguments", "").putBoolean("use_volume_buttons", true).commit();
        Intent i = run();
        // An empty arguments preference leaves just "-game cryoffear" with no trailing space, and
        // usevolume follows use_volume_buttons.
        assertEquals("-game cryoffear", i.getStringExtra("argv"));
        assertTrue(i.getBooleanExtra("usevolume", false));
    }

    @Test
    public void runWithoutGameOffersDownload() {
        checked();
        MainActivity a = start();
        clickView(a, R.id.runButton);
        assertNull(shadowOf(a).getNextStartedActivity());
        // Without game data, run opens a dialog instead of starting the engine, and its positive
        // button leads to the download confirm dialog.
        assertTrue(shown().contains("No game data was found in " + base));
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown().contains("Download the game data"));
    }

    @Test
    public void discordOpensInvite() {
        checked();
        MainActivity a = start();
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_discord));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(a.getString(R.string.discord_invite_url), i.getDataString());
    }
}
