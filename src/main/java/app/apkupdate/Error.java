/*
 * DownloadState for a failed download. It holds a message, the Server that could not be used
 * (hashCode allows it to be null) and whether the failure was a bandwidth limit.
 */
package app.apkupdate;

public final class Error extends DownloadState {

    public final String message;
    public final Server unavailableSlot;
    public final boolean bandwidthLimited;

    public Error(final String message,
                 final Server unavailableSlot,
                 final boolean bandwidthLimited) {
        super();
        this.message = message;
        this.unavailableSlot = unavailableSlot;
        this.bandwidthLimited = bandwidthLimited;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Error)) return false;
        Error that = (Error) other;
        if (!this.message.equals(that.message)) return false;
        // Servers are compared by reference with !=, not with equals.
        if (this.unavailableSlot != that.unavailableSlot) return false;
        return this.bandwidthLimited == that.bandwidthLimited;
    }

    @Override
    public int hashCode() {
        int res = this.message.hashCode();
        res = res * 31 + (this.unavailableSlot == null ? 0 : this.unavailableSlot.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode returns for true and false, so the flag
        // hashes as a Boolean would.
        res = res * 31 + (this.bandwidthLimited ? 1231 : 1237);
        return res;
    }

    @Override
    public String toString() {
        // The labels here, unavailableServer and isBandwidthLimit, differ from the field names, so
        // match on these labels when reading logs.
        return "Error(message=" + this.message + ", unavailableServer="
                + this.unavailableSlot + ", isBandwidthLimit=" + this.bandwidthLimited + ")";
    }
}
