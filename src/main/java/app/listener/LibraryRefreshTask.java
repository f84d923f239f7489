/*
 * Wraps a LibraryFragment as a Kotlin Function0 so that confirmDownload can be passed wherever a
 * no-argument callback is expected, as LibraryDialogClickListener does with showServerPicker.
 */
package app.listener;

import su.dalbemex.cryoffear.ui.library.LibraryFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class LibraryRefreshTask implements Function0<Object> {
    public final int action;
    public final LibraryFragment fragment;

    public LibraryRefreshTask(LibraryFragment libraryFragment, int i) {
        this.action = i;
        this.fragment = libraryFragment;
    }

    @Override
    public final Object invoke() {
        // Both branches call confirmDownload, so action does not change behaviour. invoke() always
        // returns Unit.INSTANCE.
        switch (this.action) {
            case 0:
                // Runs on whichever thread invokes the function; nothing here switches threads.
                this.fragment.confirmDownload();
                break;
            default:
                this.fragment.confirmDownload();
                break;
        }
        return Unit.INSTANCE;
    }
}
