/*
 * Handles clicks on library and settings views, with an integer code choosing both the type of the
 * target and the action. Code 0 shows an about dialog, and code 1 launches the game or, when no
 * game data is found, offers a download. Code 2 asks DownloadService to cancel, and any other code
 * calls a GamePathPreference's path listener. The target is cast to LibraryFragment for codes 0 to
 * 2 and to GamePathPreference otherwise, so a code paired with the wrong target fails with
 * ClassCastException on click.
 */
package app.listener;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import androidx.core.text.HtmlCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import app.util.Closeables;

import su.dalbemex.cryoffear.R;
import su.dalbemex.cryoffear.XashActivity;
import su.dalbemex.cryoffear.model.DownloadService;
import su.dalbemex.cryoffear.ui.library.LibraryFragment;
import su.dalbemex.cryoffear.ui.settings.GamePathPreference;

public final class LibraryMenuClickListener implements View.OnClickListener {
    public final int action;
    public final Object target;

    public LibraryMenuClickListener(int i, Object obj) {
        this.action = i;
        this.target = obj;
    }

    @Override
    public final void onClick(View view) {
        File baseDir;
        File gameDir;
        Intent intent;
        switch (this.action) {
            case 0:
                LibraryFragment libraryFragment = (LibraryFragment) this.target;
                // The about text is HTML rendered into a TextView. LinkMovementMethod is what
                // makes its links respond to taps rather than only showing.
                TextView textView = new TextView(libraryFragment.requireContext());
                textView.setText(HtmlCompat.fromHtml(libraryFragment.getString(R.string.about_message), HtmlCompat.FROM_HTML_MODE_LEGACY));
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                // These values are raw pixels, not dp.
                textView.setPadding(60, 40, 60, 0);
                textView.setTextSize(14.0f);
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(libraryFragment.requireContext());
                builder.setTitle(R.string.about_title);
                builder.setView(textView);
                builder.setPositiveButton(android.R.string.ok, null);
                // Action 2 on LibraryDialogClickListener opens the source URL.
                builder.setNeutralButton(R.string.about_github, new LibraryDialogClickListener(libraryFragment, 2));
                builder.show();
                return;
            case 1:
                LibraryFragment libraryFragment2 = (LibraryFragment) this.target;
                Context context = libraryFragment2.requireContext();
                // baseDir is read before the null check because the missing-data message shows its
                // absolute path.
                baseDir = Closeables.getBaseDir(context);
                gameDir = Closeables.findGameDir(context);
                if (gameDir == null) {
                    MaterialAlertDialogBuilder builder2 = new MaterialAlertDialogBuilder(context);
                    builder2.setTitle(R.string.no_game_data_found);
                    String message = libraryFragment2.getString(R.string.no_game_data_message, baseDir.getAbsolutePath());
                    builder2.setMessage(message);
                    // Action 1 on LibraryDialogClickListener calls confirmDownload.
                    builder2.setPositiveButton(R.string.download_now, new LibraryDialogClickListener(libraryFragment2, 1));
                    builder2.setNegativeButton(android.R.string.cancel, null);
                    builder2.show();
                    return;
                }
                SharedPreferences sharedPreferences = context.getSharedPreferences("app_preferences", 0);
                String arguments = "";
                // Falls back to "-console -log" when no arguments are saved; a null result would
                // leave arguments empty.
                String string = sharedPreferences.getString("arguments", "-console -log");
                if (string != null) {
                    arguments = string;
                }
                Intent intent2 = new Intent(context, XashActivity.class);
                // With both flags set,
                // the engine starts in a fresh task and the old task is cleared.
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // gamedir is always "valve", while the -game argument names whichever directory
                // was found.
                intent2.putExtra("gamedir", "valve");
                StringBuilder sb = new StringBuilder();
                sb.append("-game ");
                sb.append(gameDir.getName());
                sb.append(" ");
                sb.append(arguments);
                // Example: a game directory named mod with saved arguments "-console -log" gives
                // argv "-game mod -console -log". With empty arguments, trim removes the trailing
                // space, giving "-game mod".
                intent2.putExtra("argv", StringsKt.trim(sb.toString()).toString());
                intent2.putExtra("usevolume", sharedPreferences.getBoolean("use_volume_buttons", false));
                intent2.putExtra("basedir", baseDir.getAbsolutePath());
                libraryFragment2.startActivity(intent2);
                return;
            case 2:
                LibraryFragment libraryFragment3 = (LibraryFragment) this.target;
                Context context2 = libraryFragment3.requireContext();
                intent = new Intent(context2, DownloadService.class);
                // Starting the service with this action delivers the cancel request; no download
                // state is changed here.
                intent.setAction("su.dalbemex.cryoffear.action.CANCEL_DOWNLOAD");
                context2.startService(intent);
                return;
            default:
                Function0 listener = ((GamePathPreference) this.target).pathListener;
                // pathListener may be null, in which case the click does nothing.
                if (listener != null) {
                    listener.invoke();
                }
                return;
        }
    }
}
