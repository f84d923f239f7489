package app.listener;

import su.dalbemex.cryoffear.ui.library.LibraryFragment;

import u2.i_2;

public final class LibraryRefreshTask implements h3.a_2 {
    public final int action;
    public final LibraryFragment fragment;

    public LibraryRefreshTask(LibraryFragment libraryFragment, int i) {
        this.action = i;
        this.fragment = libraryFragment;
    }

    @Override
    public final Object a() {
        // Both branches call confirmDownload, so action does not change behaviour. a() always
        // returns i_2.c.
        switch (this.action) {
            case 0:
                this.fragment.confirmDownload();
                break;
            default:
                this.fragment.confirmDownload();
                break;
        }
        return i_2.c;
    }
}
