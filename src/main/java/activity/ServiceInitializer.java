/*
 * Supplies a lazily built service member: invoke ignores action, because its switch has only a
 * default branch, so every call casts target to a Context and returns a new MegaDownloader.
 */
package activity;

import android.content.Context;

import app.apkupdate.MegaDownloader;

import kotlin.jvm.functions.Function0;

/**
 * Lazy initializer of a service's member; action 6 is DownloadService's downloader.
 */
public final class ServiceInitializer implements Function0<Object> {
    public final int action;
    public final Object target;

    public ServiceInitializer(int i, Object obj) {
        this.action = i;
        this.target = obj;
    }

    @Override
    public final Object invoke() {
        switch (this.action) {
            default:
                return new MegaDownloader((Context) this.target);
        }
    }
}
