/*
 * Handles a tap on an item in one of two list dialogs, with the mode set by which constructor
 * built the listener. In mode 0 the items are Server objects: the chosen server's id is saved as
 * download_server, its name is toasted, the dialog closes and the callback runs. In mode 1 the
 * items are Files: the path is saved as game_path, the preference row is refreshed, and a
 * GamePathTask is launched on the IO dispatcher.
 */
package app.listener;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.lifecycle.LifecycleOwnerKt;

import java.io.File;
import java.util.List;

import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import app.apkupdate.MegaDownloader;
import app.apkupdate.Server;
import app.settings.GamePathSettings;

import su.dalbemex.cryoffear.ui.settings.GamePathPreference;

public final class ServerOrPathClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final List items;
    public final Object target;
    public final Context context;
    public final Object extra;

    public ServerOrPathClickListener(List servers, MegaDownloader megaDownloader, Context context, Function0 onSelected) {
        this.mode = 0;
        this.items = servers;
        this.target = megaDownloader;
        this.context = context;
        this.extra = onSelected;
    }

    public ServerOrPathClickListener(List list, Context context, GamePathSettings settings, GamePathPreference gamePathPreference) {
        this.mode = 1;
        this.items = list;
        this.context = context;
        this.target = settings;
        this.extra = gamePathPreference;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0:
                // i is the tapped row, so items must be in the same order as the rows shown.
                Server server = (Server) this.items.get(i);
                ((MegaDownloader) this.target).prefs.edit().putString("download_server", server.id).apply();
                Toast.makeText(this.context, server.nameRes, Toast.LENGTH_SHORT).show();
                dialogInterface.dismiss();
                ((Function0) this.extra).invoke();
                return;
            default:
                File file = (File) this.items.get(i);
                this.context.getSharedPreferences("app_preferences", 0).edit().putString("game_path", file.getAbsolutePath()).apply();
                ((GamePathSettings) this.target).refreshPreference((GamePathPreference) this.extra);
                // The coroutine is bound to the settings' lifecycle scope, so it is cancelled if
                // that owner is destroyed.
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope((GamePathSettings) this.target), Dispatchers.getIO(), CoroutineStart.DEFAULT, new GamePathTask(file, null, 1));
                dialogInterface.dismiss();
                return;
        }
    }
}
