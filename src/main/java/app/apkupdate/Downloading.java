/*
 * Immutable DownloadState for a running transfer: bytes received so far, the expected total and a
 * status text, compared field by field.
 */
package app.apkupdate;

import kotlin.jvm.internal.Intrinsics;

public final class Downloading extends DownloadState {

    public final long current;
    public final long total;
    public final String status;

    public Downloading(final long current,
                       final long total,
                       final String status) {
        super();
        this.current = current;
        this.total = total;
        this.status = status;
    }

    @Override
    public int hashCode() {
        // Folds the three fields with the 31-multiplier scheme: hash of current, times 31 plus
        // hash of total, times 31 plus the status hash. Equal states therefore always hash alike.
        int res = Long.hashCode(this.current);
        res = res * 31 + Long.hashCode(this.total);
        res = res * 31 + this.status.hashCode();
        return res;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Downloading)) return false;
        Downloading that = (Downloading) other;
        if (this.current != that.current) return false;
        if (this.total != that.total) return false;
        // Intrinsics.areEqual compares the status strings with null tolerance, so two null
        // statuses count as equal.
        return Intrinsics.areEqual(this.status, that.status);
    }

    @Override
    public String toString() {
        return "Downloading(current=" + this.current + ", total=" + this.total
                + ", status=" + this.status + ")";
    }
}
