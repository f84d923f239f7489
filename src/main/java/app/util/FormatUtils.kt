/*
 * Turns byte counts into short size labels.
 */
package app.util

import java.util.Locale

object FormatUtils {
    /** 1024-based, one decimal: 1536 gives "1.5 KB". */
    @JvmStatic
    fun formatSize(bytes: Long): String = when {
        // The largest unit is tried first: 5,242,880 bytes gives "5.0 MB", and Locale.US keeps a
        // point as the decimal mark.
        bytes >= 1L shl 30 -> String.format(Locale.US, "%.1f GB", bytes / (1L shl 30).toDouble())
        bytes >= 1L shl 20 -> String.format(Locale.US, "%.1f MB", bytes / (1L shl 20).toDouble())
        bytes >= 1L shl 10 -> String.format(Locale.US, "%.1f KB", bytes / (1L shl 10).toDouble())
        else -> "$bytes B"
    }
}
