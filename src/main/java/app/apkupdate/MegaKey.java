/*
 * Holds an AES key and a nonce as byte arrays. Equality, hashing and toString are all based on
 * array contents through java.util.Arrays.
 */
package app.apkupdate;

import java.util.Arrays;

public final class MegaKey {

    public final byte[] aesKey;
    public final byte[] nonce;

    public MegaKey(final byte[] aesKey, final byte[] nonce) {
        this.aesKey = aesKey;
        this.nonce = nonce;
    }

    @Override
    public int hashCode() {
        int res = Arrays.hashCode(this.aesKey);
        res = res * 31 + Arrays.hashCode(this.nonce);
        return res;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof MegaKey)) return false;
        MegaKey that = (MegaKey) other;
        // Arrays.equals compares contents, so two keys built from separate arrays holding the same
        // bytes are equal; plain array equals would compare references.
        if (!Arrays.equals(this.aesKey, that.aesKey)) return false;
        return Arrays.equals(this.nonce, that.nonce);
    }

    @Override
    public String toString() {
        return "MegaKey(aesKey=" + Arrays.toString(this.aesKey)
                + ", nonce=" + Arrays.toString(this.nonce) + ")";
    }
}
