/*
 * Two download sources in declaration order, MEGA then ARCHIVE; each pairs the string kept in
 * settings with a string resource shown to the user.
 */
package app.apkupdate;

import java.util.Arrays;
import java.util.List;

import su.dalbemex.cryoffear.R;

/**
 * Where the game data is downloaded from; id is the value saved under "download_server".
 */
public enum Server {
    MEGA("mega", R.string.server_mega),
    ARCHIVE("archive", R.string.server_archive);

    public static final List<Server> entries = Arrays.asList(values());

    public final String id;
    public final int nameRes;

    Server(final String id, final int nameRes) {
        this.id = id;
        this.nameRes = nameRes;
    }
}
