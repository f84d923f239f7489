/*
 * Handles a dialog button press by starting a download from the Server given at construction.
 * Actions 0 and 1 start it directly, and any other value first calls Closeables.resetDownload.
 */
package app.listener;

import android.content.DialogInterface;

import app.apkupdate.Server;
import app.util.Closeables;

import su.dalbemex.cryoffear.ui.library.LibraryFragment;

public final class LibraryDownloadClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final LibraryFragment fragment;
    public final Server server;

    public LibraryDownloadClickListener(LibraryFragment libraryFragment, Server server, int i) {
        this.action = i;
        this.fragment = libraryFragment;
        this.server = server;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.action) {
            case 0:
                this.fragment.startDownload(this.server);
                return;
            case 1:
                this.fragment.startDownload(this.server);
                return;
            default:
                // The reset runs before startDownload, so whatever it clears is already gone when
                // the new download begins.
                Closeables.resetDownload();
                this.fragment.startDownload(this.server);
                return;
        }
    }
}
