/*
 * Routes a dialog button press to a LibraryFragment action chosen by an integer code fixed at
 * construction. Code 0 and any unlisted code open the server picker with a LibraryRefreshTask that
 * later calls confirmDownload. Code 1 calls confirmDownload at once, and code 2 opens the about
 * source link in a viewing activity.
 */
package app.listener;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import su.dalbemex.cryoffear.R;
import su.dalbemex.cryoffear.ui.library.LibraryFragment;

public final class LibraryDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final LibraryFragment fragment;

    public LibraryDialogClickListener(LibraryFragment libraryFragment, int i) {
        this.action = i;
        this.fragment = libraryFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The pressed button index i is ignored; only the stored action decides what happens.
        switch (this.action) {
            case 0:
                this.fragment.showServerPicker(new LibraryRefreshTask(this.fragment, 1));
                return;
            case 1:
                this.fragment.confirmDownload();
                return;
            case 2:
                this.fragment.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(this.fragment.getString(R.string.about_source_url))));
                return;
            default:
                this.fragment.showServerPicker(new LibraryRefreshTask(this.fragment, 0));
                return;
        }
    }
}
