package app.apkupdate;

/**
 * Result of one update check: Available, NoUpdate or UpdateFailure.
 */
public interface UpdateStatus {
}
