/*
 * Immutable build number and release tag for an update, as UpdateCheck builds it from the remote
 * release.
 */
package app.apkupdate;

public final class UpdateInfo {

    public final int buildNum;
    public final String tagName;

    public UpdateInfo(final int buildNum, final String tagName) {
        this.buildNum = buildNum;
        this.tagName = tagName;
    }

    @Override
    public String toString() {
        return "UpdateInfo(buildNum=" + this.buildNum + ", tagName=" + this.tagName + ")";
    }

    @Override
    public int hashCode() {
        // The hash is buildNum times 31 plus the tag hash, so infos that are equal by buildNum and
        // tagName always hash alike.
        return this.buildNum * 31 + this.tagName.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof UpdateInfo)) return false;
        UpdateInfo that = (UpdateInfo) other;
        return this.buildNum == that.buildNum && this.tagName.equals(that.tagName);
    }
}
