/*
 * Wraps an UpdateInfo as the UpdateStatus for a release new enough to report. Equality and hashing
 * delegate entirely to the wrapped info, so two instances match exactly when their infos match.
 */
package app.apkupdate;

public final class Available implements UpdateStatus {

    public final UpdateInfo info;

    public Available(final UpdateInfo info) {
        this.info = info;
    }

    @Override
    public String toString() {
        return "Available(info=" + this.info + ")";
    }

    @Override
    public int hashCode() {
        return this.info.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Available)) return false;
        Available that = (Available) other;
        return this.info.equals(that.info);
    }
}
