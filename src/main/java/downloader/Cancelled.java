/*
 * runDownload checks for cancellation before publishing, so a late failure cannot overwrite this
 * state.
 */
package downloader;

import app.apkupdate.DownloadState;

/**
 * Stateless state with one shared instance, set when the user cancels the download.
 */
public final class Cancelled extends DownloadState {

    public static final Cancelled INSTANCE = new Cancelled();

}
