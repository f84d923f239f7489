/*
 * Checked exception for a failed download, carrying the Server involved and a flag telling callers
 * whether it is marked retryable.
 */
package app.apkupdate;

public final class DownloadException extends Exception {

    public final Server server;
    public final boolean retryable;

    public DownloadException(final String message,
                             final Server server,
                             final boolean retryable) {
        super(message);
        this.server = server;
        this.retryable = retryable;
    }
}
