/*
 * Result of resolving a download: the URL to fetch, the expected size in bytes, and a MegaKey that
 * hashCode and equals allow to be null.
 */
package app.apkupdate;

import kotlin.jvm.internal.Intrinsics;

public final class ResolvedDownload {

    public final String url;
    public final long expectedSize;
    public final MegaKey megaKey;

    public ResolvedDownload(final String url,
                            final long expectedSize,
                            final MegaKey megaKey) {
        this.url = url;
        this.expectedSize = expectedSize;
        this.megaKey = megaKey;
    }

    @Override
    public int hashCode() {
        int res = this.url.hashCode();
        res = res * 31 + Long.hashCode(this.expectedSize);
        // A null megaKey contributes 0, so keyless downloads still hash without calling into
        // MegaKey.
        res = res * 31 + (this.megaKey == null ? 0 : this.megaKey.hashCode());
        return res;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ResolvedDownload)) return false;
        ResolvedDownload that = (ResolvedDownload) other;
        if (!this.url.equals(that.url)) return false;
        if (this.expectedSize != that.expectedSize) return false;
        // Intrinsics.areEqual treats two null keys as equal and otherwise defers to
        // MegaKey.equals, which compares array contents.
        return Intrinsics.areEqual(this.megaKey, that.megaKey);
    }

    @Override
    public String toString() {
        return "ResolvedDownload(url=" + this.url
                + ", expectedSize=" + this.expectedSize + ", megaKey=" + this.megaKey + ")";
    }
}
