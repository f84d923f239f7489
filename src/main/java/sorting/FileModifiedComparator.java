/*
 * Comparator for sorting file lists by age.
 */
package sorting;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files newest first by their modification time; kind is the tag its creator passes.
 */
public final class FileModifiedComparator implements Comparator<File> {
    public final int kind;

    public FileModifiedComparator(int i) {
        this.kind = i;
    }

    @Override
    public final int compare(File a, File b) {
        // Passing b before a reverses the order; a missing file reports a time of 0, which puts it
        // last.
        return Long.compare(b.lastModified(), a.lastModified());
    }
}
