/*
 * Immutable pair of a commit hash and its subject line, with value equality over both fields.
 */
package app.apkupdate;

import kotlin.jvm.internal.Intrinsics;

public final class CommitInfo {

    public final String sha;
    public final String subject;

    public CommitInfo(final String sha, final String subject) {
        this.sha = sha;
        this.subject = subject;
    }

    @Override
    public String toString() {
        return "CommitInfo(sha=" + this.sha + ", subject=" + this.subject + ")";
    }

    @Override
    public int hashCode() {
        // Combines the two string hashes as sha hash times 31 plus subject hash, so commits with
        // equal sha and subject always hash alike, as equals requires.
        return this.sha.hashCode() * 31 + this.subject.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CommitInfo)) return false;
        CommitInfo that = (CommitInfo) other;
        return this.sha.equals(that.sha) && Intrinsics.areEqual(this.subject, that.subject);
    }
}
