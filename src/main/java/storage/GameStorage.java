/*
 * Gives callers the base folder only once it exists on disk.
 */
package storage;

import android.content.Context;

import java.io.File;

import app.util.Closeables;

public final class GameStorage {
    /** The base folder of the game data, or null when it neither exists nor can be made. */
    public static File getGameDirectory(Context context) {
        File dir = Closeables.getBaseDir(context);
        // An existing folder skips mkdirs; a failed mkdirs yields null.
        return dir.isDirectory() || dir.mkdirs() ? dir : null;
    }
}
