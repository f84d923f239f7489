/*
 * Field-less DownloadState used through the shared INSTANCE singleton.
 */
package app.apkupdate;

public final class UpToDate extends DownloadState {

    public static final UpToDate INSTANCE = new UpToDate();

}
