/*
 * Mirrors DownloadService.downloadState into the fragment through updateDownloadState. Collection
 * runs only while the view lifecycle is at least STARTED and restarts on each start.
 */
package app.listener

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import su.dalbemex.cryoffear.model.DownloadService
import su.dalbemex.cryoffear.ui.library.LibraryFragment

/**
 * lockSuspend never returns normally, so this ends only when repeatOnLifecycle cancels it.
 */
private suspend fun LibraryFragment.downloadStateHolder(): Nothing =
    DownloadService.downloadState.lockSuspend { updateDownloadState(it) }

suspend fun LibraryFragment.LibraryDownloadCoroutine() {
    with(viewLifecycleOwner.lifecycle) {
        if (currentState == Lifecycle.State.DESTROYED) return
        repeatOnLifecycle(Lifecycle.State.STARTED) { downloadStateHolder() }
    }
}
