package app.apkupdate;

/**
 * State of the game-data download, shared by DownloadService and the library screen.
 */
public abstract class DownloadState {
}
