/*
 * Lazily yields the root view, then all of its descendants if it is a ViewGroup. Each read of
 * views restarts the walk from the root.
 */
package app.viewutil

import android.view.View
import android.view.ViewGroup
import androidx.core.view.descendants

class ViewTreeWalker(private val root: View) {

    val views: Sequence<View>
        get() = sequence {
            yield(root)
            if (root is ViewGroup) {
                yieldAll(root.descendants)
            }
        }
}
