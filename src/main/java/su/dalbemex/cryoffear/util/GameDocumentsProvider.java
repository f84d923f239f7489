/*
 * Exposes the game's storage directory to the system document picker as one root, whose documents
 * are the files and folders under it. A document ID is the prefix files: followed by the path
 * relative to the canonical storage root, and files: alone names the root. getFileForDocId and
 * getDocumentId convert between IDs and files, and both reject any path whose canonical form
 * differs from its absolute form or lies outside the root. Query methods fill MatrixCursor rows
 * through includeFile. Create, delete and rename each notify the affected parent's child-documents
 * URI, and the root is resolved through GameStorage each time it is needed.
 */
package su.dalbemex.cryoffear.util;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

import storage.GameStorage;

import su.dalbemex.cryoffear.R;

public class GameDocumentsProvider extends DocumentsProvider {
    public static final String[] DEFAULT_ROOT_PROJECTION = {DocumentsContract.Root.COLUMN_ROOT_ID,
            DocumentsContract.Root.COLUMN_DOCUMENT_ID, DocumentsContract.Root.COLUMN_TITLE,
            DocumentsContract.Root.COLUMN_FLAGS, DocumentsContract.Root.COLUMN_ICON,
            DocumentsContract.Root.COLUMN_AVAILABLE_BYTES};
    public static final String[] DEFAULT_DOCUMENT_PROJECTION = {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_FLAGS, DocumentsContract.Document.COLUMN_SIZE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED};

    /**
     * Validates one name component for a new child of parent. Empty names, dot, dot-dot, and names
     * containing a slash, backslash or NUL character are rejected, so the result cannot leave
     * parent. A name that already exists also throws instead of being overwritten. The returned
     * File has not been created yet.
     */
    public static File resolveNewFile(final File parent, String displayName) throws FileNotFoundException {
        if (displayName.isEmpty() || displayName.equals(".") || displayName.equals("..") || displayName.indexOf(47) >= 0 || displayName.indexOf(92) >= 0 || displayName.indexOf(0) >= 0) {
            throw new FileNotFoundException("Invalid file name");
        }
        final File file = new File(parent, displayName);
        if (file.exists()) {
            throw new FileNotFoundException("File already exists");
        }
        return file;
    }

    /**
     * Compares path strings, so both arguments should already be canonical. Appending the
     * separator keeps siblings with a shared prefix apart: with parent /a/game, /a/game/save is
     * inside but /a/games is not.
     */
    public static boolean isInside(final File parent, final File child) {
        if (child.equals(parent)) {
            return true;
        }
        return child.getPath().startsWith(parent.getPath() + java.io.File.separator);
    }

    public final void deleteRecursively(final File file) throws FileNotFoundException {
        // Called only for its checks: it throws for a path whose canonical form differs, such as a
        // symbolic link, or one outside storage before anything is deleted. Because it runs on
        // each child too, the recursion does not descend through a link.
        getDocumentId(file);
        final File[] children = file.listFiles();
        if (children != null) {
            for (final File child : children) {
                deleteRecursively(child);
            }
        }
        // Children are removed first because File.delete fails on a non-empty directory.
        if (!file.delete()) {
            throw new FileNotFoundException("Unable to delete document");
        }
    }

    public final String getDocumentId(final File file) throws FileNotFoundException {
        final File root = getGameStorageRoot();
        try {
            final File canonicalFile = file.getCanonicalFile();
            // Rejects paths that reach their target through a symbolic link or that contain . or
            // .. segments.
            if (!file.getAbsoluteFile().equals(canonicalFile)) {
                throw new FileNotFoundException("Invalid document path");
            }
            if (!isInside(root, canonicalFile)) {
                throw new FileNotFoundException("Outside game storage");
            }
            final String relativePath;
            if (root.equals(canonicalFile)) {
                relativePath = "";
            } else {
                // The +1 drops the separator after the root: root /s/game and file
                // /s/game/saves/a.sav give files:saves/a.sav.
                relativePath = canonicalFile.getPath().substring(root.getPath().length() + 1);
            }
            return "files:".concat(relativePath);
        } catch (final java.io.IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public final String createDocument(final String parentDocumentId, final String mimeType, final String displayName) throws FileNotFoundException {
        final File parent = getFileForDocId(parentDocumentId);
        final File file = resolveNewFile(parent, displayName);
        try {
            final boolean created;
            // Directories are made with mkdir, and every other MIME type becomes an empty regular
            // file. A false result from either becomes a FileNotFoundException.
            if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)) {
                created = file.mkdir();
            } else {
                created = file.createNewFile();
            }
            if (!created) {
                throw new FileNotFoundException("Unable to create document");
            }
            notifyChildrenChanged(parent);
            return getDocumentId(file);
        } catch (final java.io.IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public final void deleteDocument(final String documentId) throws FileNotFoundException {
        final File file = getFileForDocId(documentId);
        // The root itself is refused, because it is the provider's only root.
        if (file.equals(getGameStorageRoot())) {
            throw new FileNotFoundException("Cannot delete root");
        }
        deleteRecursively(file);
        notifyChildrenChanged(file.getParentFile());
    }

    public final File getFileForDocId(final String documentId) throws FileNotFoundException {
        if (!documentId.startsWith("files:")) {
            throw new FileNotFoundException("Invalid document ID");
        } else {
            final File root = getGameStorageRoot();
            try {
                // substring(6) strips the six-character files: prefix, so files: alone yields the
                // root itself.
                final File file = new File(root, documentId.substring(6));
                File canonicalFile = file.getCanonicalFile();
                // Unlike getDocumentId, this also requires the file to exist, so stale IDs fail
                // here. For example, files:../x has a canonical path that differs from its
                // absolute one and is refused.
                if (!file.getAbsoluteFile().equals(canonicalFile) || !isInside(root, canonicalFile) || !canonicalFile.exists()) {
                    throw new FileNotFoundException("Invalid document path");
                }
                return canonicalFile;
            } catch (final java.io.IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
        }
    }

    public final File getGameStorageRoot() throws FileNotFoundException {
        File root = GameStorage.getGameDirectory(getContext());
        if (root == null) {
            throw new FileNotFoundException("Game storage is unavailable");
        }
        try {
            return root.getCanonicalFile();
        } catch (final IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    public final void includeFile(final MatrixCursor result, final File file) throws FileNotFoundException {
        final String documentId = getDocumentId(file);
        // Flags stay 0 for unwritable documents. Writable directories and writable files get
        // different base flags, and every writable document except the root can also be deleted
        // and renamed.
        int flags = 0;
        if (file.canWrite()) {
            if (file.isDirectory()) {
                flags = 8;
            } else {
                flags = 2;
            }
            if (!"files:".equals(documentId)) {
                flags |= DocumentsContract.Document.FLAG_SUPPORTS_DELETE | DocumentsContract.Document.FLAG_SUPPORTS_RENAME;
            }
        }
        result.newRow().add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, documentId)
                .add(DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        "files:".equals(documentId) ? getContext().getString(R.string.app_name) : file.getName())
                .add(DocumentsContract.Document.COLUMN_MIME_TYPE, getDocumentType(file)).add(DocumentsContract.Document.COLUMN_FLAGS, flags)
                .add(DocumentsContract.Document.COLUMN_SIZE, file.isFile() ? file.length() : null)
                .add(DocumentsContract.Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }

    private String getDocumentType(final File file) {
        if (file.isDirectory()) {
            return DocumentsContract.Document.MIME_TYPE_DIR;
        }
        final String name = file.getName();
        final int extIndex = name.lastIndexOf('.');
        // With no dot, lastIndexOf returns -1 and the whole name is used: game.LOG gives log and
        // README gives readme.
        final String ext = name.substring(extIndex + 1).toLowerCase(Locale.ROOT);
        // Log and cfg files are forced to text/plain. Other extensions go to the platform MIME
        // table, with a generic binary fallback.
        if (ext.equals("log") || ext.equals("cfg")) {
            return "text/plain";
        }
        final String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (type == null) {
            return "application/octet-stream";
        }
        return type;
    }

    @Override
    public final boolean isChildDocument(final String parentDocumentId, final String documentId) {
        try {
            final File parent = getFileForDocId(parentDocumentId);
            final File file = getFileForDocId(documentId);
            // A document is not its own child, and any ID that fails to resolve answers false
            // instead of throwing.
            return !file.equals(parent) && isInside(parent, file);
        } catch (final FileNotFoundException e) {
            return false;
        }
    }

    @Override
    public final boolean onCreate() {
        return true;
    }

    @Override
    public final ParcelFileDescriptor openDocument(final String documentId, final String mode, final CancellationSignal signal) throws FileNotFoundException {
        if (signal != null) {
            signal.throwIfCanceled();
        }
        final File file = getFileForDocId(documentId);
        if (!file.isFile()) {
            throw new FileNotFoundException("Not a file");
        }
        // parseMode turns a mode string such as r or rw into open flags and rejects modes it does
        // not know.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public final Cursor queryChildDocuments(final String parentDocumentId, final String[] projection, final String sortOrder) throws FileNotFoundException {
        final MatrixCursor result = new MatrixCursor(projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION);
        final File parent = getFileForDocId(parentDocumentId);
        final File[] children = parent.listFiles();
        if (children == null) {
            // listFiles returns null when the parent is not a directory or cannot be read.
            throw new FileNotFoundException("Directory is unavailable");
        }
        for (final File child : children) {
            try {
                includeFile(result, child);
            } catch (final FileNotFoundException e) {
                // Skip children that cannot be mapped to a document inside game storage.
            }
        }
        // The authority built here must match the one in notifyChildrenChanged so that change
        // notifications reach this cursor.
        result.setNotificationUri(getContext().getContentResolver(), DocumentsContract.buildChildDocumentsUri(getContext().getPackageName() + ".documents", parentDocumentId));
        return result;
    }

    @Override
    public final Cursor queryDocument(final String documentId, final String[] projection) throws FileNotFoundException {
        final MatrixCursor result = new MatrixCursor(projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION);
        includeFile(result, getFileForDocId(documentId));
        return result;
    }

    @Override
    public final Cursor queryRoots(final String[] projection) {
        final MatrixCursor result = new MatrixCursor(projection != null ? projection : DEFAULT_ROOT_PROJECTION);
        try {
            final File root = getGameStorageRoot();
            // Root ID and document ID are both files:, the ID that getDocumentId gives the storage
            // root.
            result.newRow().add(DocumentsContract.Root.COLUMN_ROOT_ID, "files:")
                    .add(DocumentsContract.Root.COLUMN_DOCUMENT_ID, "files:")
                    .add(DocumentsContract.Root.COLUMN_TITLE, getContext().getString(R.string.app_name))
                    .add(DocumentsContract.Root.COLUMN_FLAGS, DocumentsContract.Root.FLAG_SUPPORTS_CREATE | DocumentsContract.Root.FLAG_SUPPORTS_IS_CHILD | DocumentsContract.Root.FLAG_LOCAL_ONLY)
                    .add(DocumentsContract.Root.COLUMN_ICON, R.mipmap.ic_launcher)
                    .add(DocumentsContract.Root.COLUMN_AVAILABLE_BYTES, root.getUsableSpace());
        } catch (final FileNotFoundException e) {
            // No root is reported while game storage is unavailable.
        }

        return result;
    }

    @Override
    public final String renameDocument(final String documentId, final String displayName) throws FileNotFoundException {
        final File source = getFileForDocId(documentId);
        if (source.equals(getGameStorageRoot())) {
            throw new FileNotFoundException("Cannot rename root");
        }
        // The new name stays in the same parent directory; resolveNewFile refuses names containing
        // separators and names that already exist.
        final File destination = resolveNewFile(source.getParentFile(), displayName);
        if (!source.renameTo(destination)) {
            throw new FileNotFoundException("Unable to rename document");
        }
        notifyChildrenChanged(destination.getParentFile());
        // Returns the new ID, because a rename changes the relative path and therefore the
        // document ID.
        return getDocumentId(destination);
    }

    public final void notifyChildrenChanged(final File parent) throws FileNotFoundException {
        // Throws if parent maps to no document ID, for example when it lies outside storage.
        getContext().getContentResolver().notifyChange(DocumentsContract.buildChildDocumentsUri(getContext().getPackageName() + ".documents", getDocumentId(parent)), null);
    }
}
