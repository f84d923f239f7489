/*
 * Click handler for the first-run prompt's download button; it joins the downloader's preferences
 * to the library fragment.
 */
package app.updatecheck;

import android.content.DialogInterface;

import app.apkupdate.MegaDownloader;

import su.dalbemex.cryoffear.ui.library.LibraryFragment;

/**
 * "Download now" of the first-run prompt: marks the prompt answered, then asks to confirm.
 */
public final class DownloadPromptListener implements DialogInterface.OnClickListener {
    public final MegaDownloader downloader;
    public final int action;
    public final LibraryFragment fragment;

    public DownloadPromptListener(MegaDownloader megaDownloader, int i, LibraryFragment libraryFragment) {
        this.downloader = megaDownloader;
        this.action = i;
        this.fragment = libraryFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The flag is saved before confirmDownload runs, so the prompt counts as answered whether
        // or not the user then confirms the download.
        this.downloader.prefs.edit().putBoolean("first_run_checked", true).apply();
        this.fragment.confirmDownload();
    }
}
