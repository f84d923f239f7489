/*
 * Field-less DownloadState used through the shared INSTANCE singleton.
 */
package app.apkupdate;

public final class Idle extends DownloadState {

    public static final Idle INSTANCE = new Idle();

}
