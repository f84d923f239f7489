/*
 * Queries the app's DocumentsProvider through the ContentResolver, as a file manager would, with
 * the game folder pointed at a cache subfolder through the game_path preference. Document ids are
 * "files:" plus a path under that folder. The tests cover the root row, child listings, create,
 * write, read, rename and delete. They also check that any id, name or link reaching outside the
 * folder is refused.
 */
package su.dalbemex.cryoffear.util;

import static android.provider.DocumentsContract.*;
import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameDocumentsProviderTest {
    private static final String A = "su.dalbemex.cryoffear.documents";
    private static final Uri ROOT = buildDocumentUri(A, "files:");
    private ContentResolver resolver;
    private File base;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        base = new File(context.getCacheDir(), "game");
        // Only the preference is set here and the folder itself is not created, which the root
        // test relies on.
        context.getSharedPreferences("app_preferences", 0).edit().putString("game_path", base.getPath()).commit();
    }

    private String list(String id) {
        TreeSet<String> rows = new TreeSet<>();
        // Column indices 1, 2, 4 and 3 give name, MIME type, size and flags, as the expected
        // strings show. A TreeSet sorts the rows so listing order does not matter.
        try (Cursor c = resolver.query(buildChildDocumentsUri(A, id), null, null, null)) {
            while (c.moveToNext()) rows.add(c.getString(1) + "," + c.getString(2) + "," + c.getString(4) + "," + c.getInt(3));
        }
        return rows.toString();
    }

    @Test
    public void oneRootWithTitleAndFreeSpace() {
        try (Cursor c = resolver.query(buildRootsUri(A), null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("files:", c.getString(c.getColumnIndex(Root.COLUMN_DOCUMENT_ID)));
            assertEquals("Cry of Fear", c.getString(c.getColumnIndex(Root.COLUMN_TITLE)));
            assertTrue(c.getLong(c.getColumnIndex(Root.COLUMN_AVAILABLE_BYTES)) > 0);
        }
        // Querying the roots has created the game folder, which setUp left absent.
        assertTrue(base.isDirectory());
    }

    @Test
    public void browseListsNameTypeSizeFlags() throws Exception {
        new File(base, "cryoffear").mkdirs();
        Files.writeString(new File(base, "cryoffear/autoexec.cfg").toPath(), "bind");
        new File(base, "cryoffear/engine.LOG").createNewFile();
        new File(base, "cryoffear/a.bin").createNewFile();
        // A directory row has no size, so column 4 reads as null.
        assertEquals("[cryoffear,vnd.android.document/directory,null,76]", list("files:"));
        // Types follow the extension regardless of case: .cfg and .LOG are text/plain, and .bin
        // falls back to application/octet-stream.
        assertEquals("[a.bin,application/octet-stream,0,70, autoexec.cfg,text/plain,4,70, engine.LOG,text/plain,0,70]", list("files:cryoffear"));
    }

    @Test
    public void createRenameOpenDelete() throws Exception {
        Uri dir = createDocument(resolver, ROOT, Document.MIME_TYPE_DIR, "maps");
        Uri cfg = createDocument(resolver, dir, "text/plain", "a.cfg");
        // A child id is the parent id, a slash and the display name.
        assertEquals("files:maps/a.cfg", getDocumentId(cfg));
        try (OutputStream out = resolver.openOutputStream(cfg, "w")) {
            out.write("hi".getBytes());
        }
        assertEquals("hi", new String(resolver.openInputStream(cfg).readAllBytes()));
        // Renaming the directory changes its id and moves its contents on disk.
        Uri renamed = renameDocument(resolver, dir, "levels");
        assertEquals("files:levels", getDocumentId(renamed));
        assertEquals("hi", Files.readString(new File(base, "levels/a.cfg").toPath()));
        // Deleting a directory removes its contents as well.
        assertTrue(deleteDocument(resolver, renamed));
        assertFalse(new File(base, "levels").exists());
    }

    @Test
    public void refusesWhatLeavesTheFolder() throws Exception {
        File outside = new File(base.getParentFile(), "outside");
        outside.mkdirs();
        new File(outside, "secret").createNewFile();
        new File(base, "d").mkdirs();
        // d/out is a symbolic link to a folder beside the game folder.
        Files.createSymbolicLink(new File(base, "d/out").toPath(), outside.toPath());
        // The link is left out of the listing. Queries for ids using .. or passing through the
        // link return null.
        assertEquals("[]", list("files:d"));
        assertNull(resolver.query(buildDocumentUri(A, "files:.."), null, null, null));
        assertNull(resolver.query(buildDocumentUri(A, "files:d/out/secret"), null, null, null));
        // Each of these throws FileNotFoundException: deleting d, which holds the link, creating a
        // name with .., and deleting or renaming the root.
        assertThrows(FileNotFoundException.class, () -> deleteDocument(resolver, buildDocumentUri(A, "files:d")));
        assertThrows(FileNotFoundException.class, () -> createDocument(resolver, ROOT, "text/plain", "../x"));
        assertThrows(FileNotFoundException.class, () -> deleteDocument(resolver, ROOT));
        assertThrows(FileNotFoundException.class, () -> renameDocument(resolver, ROOT, "other"));
        // Nothing outside the folder was removed or created, and the game folder itself remains.
        assertTrue(new File(outside, "secret").exists());
        assertFalse(new File(base.getParentFile(), "x").exists());
        assertTrue(base.isDirectory());
    }
}
