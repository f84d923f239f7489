/*
 * Update check outcome holding the failure text, for example "HTTP 500" for a server error.
 */
package app.apkupdate;

/**
 * The release feed could not be read; message says why.
 */
public final class UpdateFailure implements UpdateStatus {

    public final String message;

    public UpdateFailure(final String message) {
        this.message = message;
    }
}
