package app.listener;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.libsdl.app.s_2;

import app.util.Closeables;

import su.dalbemex.cryoffear.R;
import su.dalbemex.cryoffear.XashActivity;
import su.dalbemex.cryoffear.model.DownloadService;
import su.dalbemex.cryoffear.ui.library.LibraryFragment;
import su.dalbemex.cryoffear.ui.settings.GamePathPreference;

/**
 * action fixes the type of target: LibraryFragment for 0 to 2, GamePathPreference otherwise. A
 * mismatched pair fails with ClassCastException.
 */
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
                TextView textView = new TextView(libraryFragment.Q());
                textView.setText(s_2.c(libraryFragment.p(R.string.about_message)));
                // A custom TextView is used so LinkMovementMethod makes the links in the about
                // message clickable.
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                // Padding values are raw pixels (60 left and right, 40 top), not dp.
                textView.setPadding(60, 40, 60, 0);
                textView.setTextSize(14.0f);
                e2.b_2 builder = new e2.b_2(libraryFragment.Q());
                builder.k(R.string.about_title);
                ((g.g_2) builder.b).r = textView;
                builder.h(android.R.string.ok, null);
                // The about_github button opens the source page through dialog action 2.
                builder.g(R.string.about_github, new LibraryDialogClickListener(libraryFragment, 2));
                builder.d();
                return;
            case 1:
                LibraryFragment libraryFragment2 = (LibraryFragment) this.target;
                Context context = libraryFragment2.Q();
                baseDir = Closeables.getBaseDir(context);
                gameDir = Closeables.findGameDir(context);
                // With no game folder found, the download is offered instead of launching.
                // download_now maps to dialog action 1, which calls confirmDownload.
                if (gameDir == null) {
                    e2.b_2 builder2 = new e2.b_2(context);
                    builder2.k(R.string.no_game_data_found);
                    String message = libraryFragment2.q(R.string.no_game_data_message, baseDir.getAbsolutePath());
                    ((g.g_2) builder2.b).f = message;
                    builder2.h(R.string.download_now, new LibraryDialogClickListener(libraryFragment2, 1));
                    builder2.f(android.R.string.cancel, null);
                    builder2.d();
                    return;
                }
                SharedPreferences sharedPreferences = context.getSharedPreferences("app_preferences", 0);
                String arguments = "";
                // The default is used only when the key is absent. A stored empty string stays
                // empty.
                String string = sharedPreferences.getString("arguments", "-console -log");
                if (string != null) {
                    arguments = string;
                }
                Intent intent2 = new Intent(context, XashActivity.class);
                // 268468224 is 0x10008000, FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK, so
                // the engine starts in a fresh task and the old task is cleared.
                intent2.setFlags(268468224);
                intent2.putExtra("gamedir", "valve");
                // For example, a folder named mygame with the default arguments gives "-game
                // mygame -console -log". The gamedir extra is always "valve".
                StringBuilder sb = new StringBuilder();
                sb.append("-game ");
                sb.append(gameDir.getName());
                sb.append(" ");
                sb.append(arguments);
                intent2.putExtra("argv", q3.o_2.h0(sb.toString()).toString());
                intent2.putExtra("usevolume", sharedPreferences.getBoolean("use_volume_buttons", false));
                intent2.putExtra("basedir", baseDir.getAbsolutePath());
                libraryFragment2.V(intent2);
                return;
            case 2:
                LibraryFragment libraryFragment3 = (LibraryFragment) this.target;
                t3.g_2 state = DownloadService.downloadState;
                Context context2 = libraryFragment3.Q();
                intent = new Intent(context2, DownloadService.class);
                intent.setAction("su.dalbemex.cryoffear.action.CANCEL_DOWNLOAD");
                // Cancelling is sent as the CANCEL_DOWNLOAD action through startService, which
                // delivers it to the running service instance.
                context2.startService(intent);
                return;
            default:
                g1.l_2 listener = ((GamePathPreference) this.target).pathListener;
                // pathListener may be null, and then the click does nothing.
                if (listener != null) {
                    listener.a();
                }
                return;
        }
    }
}
