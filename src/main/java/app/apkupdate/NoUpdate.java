/*
 * Callers compare results against INSTANCE by identity, as UpdateCheckTest does.
 */
package app.apkupdate;

/**
 * Stateless status with one shared instance: no release far enough ahead.
 */
public final class NoUpdate implements UpdateStatus {

    public static final NoUpdate INSTANCE = new NoUpdate();

}
