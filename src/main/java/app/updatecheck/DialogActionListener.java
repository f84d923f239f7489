/*
 * Dialog button handler whose behaviour action picks at click time; target is cast only then, so a
 * target of the wrong type shows up as a ClassCastException on click.
 */
package app.updatecheck;

import android.content.DialogInterface;

import app.apkupdate.MegaDownloader;

import kotlin.jvm.functions.Function0;

/**
 * action fixes the type of target: 1 runs a Function0 (back to the confirm dialog), 2 marks the
 * first-run prompt of a MegaDownloader's preferences as answered.
 */
public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Object target;

    public DialogActionListener(int i, Object obj) {
        this.action = i;
        this.target = obj;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.action) {
            case 1:
                ((Function0) this.target).invoke();
                return;
            // Any action other than 1 lands here; apply saves first_run_checked in the background
            // without blocking the click.
            default:
                ((MegaDownloader) this.target).prefs.edit().putBoolean("first_run_checked", true).apply();
                return;
        }
    }
}
