package su.dalbemex.cryoffear.model;

import activity.ServiceInitializer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.lifecycle.n0_2;
import androidx.lifecycle.p0_2;
import androidx.lifecycle.w_2;

import appcompat.ApiOutlines;

import coroutinecontext.CoroutineContext;
import coroutinecontext.CoroutineContexts;

import coroutines.CoroutineUtils;
import coroutines.Dispatchers;
import coroutines.Job;
import coroutines.JobImpl;
import coroutines.JobKey;
import coroutines.JobSupport;
import coroutines.SupervisorJobImpl;

import downloader.Cancelled;
import app.apkupdate.Downloading;
import app.apkupdate.Idle;
import app.apkupdate.Server;

import enums.EnumEntriesList;

import fileio.FileTreeWalk;
import fileio.FileTreeWalkIterator;
import fileio.FileWalkDirection;

import holders.ValueHolder;

import iterators.ListIteratorAdapter;

import java.io.File;
import java.util.Locale;

import lazy.SynchronizedLazyImpl;

import notification.NotificationAction;
import notification.NotificationBuilder;

import org.libsdl.app.s_2;

import scheduling.IoDispatcher;

import scopes.ContextScope;

import services.SystemServices;

import su.dalbemex.cryoffear.MainActivity;

import sync.MutexImpl;

/**
 * Foreground service that runs at most one game-data download at a time. Its state is kept in
 * static fields so the library screen can read it without binding to the service.
 */
public final class DownloadService extends Service {

    /**
     * Process-wide download state, starting as Idle. LibraryFragment reads and changes this same
     * object, so the service and the UI always work on one shared value.
     */
    public static final MutexImpl downloadState = new MutexImpl(Idle.INSTANCE);
    public static final ValueHolder downloadStateHolder = new ValueHolder(19, downloadState);

    public final ContextScope scope;
    public final SynchronizedLazyImpl lazyValue;

    /**
     * Handle to the running download. A new START request is ignored while this job is still
     * active.
     */
    public JobSupport downloadJob;
    public String gameTitle;
    public int progress;

    public DownloadService() {
        IoDispatcher ioDispatcher = Dispatchers.IO;
        SupervisorJobImpl scopeJob = new SupervisorJobImpl();
        ioDispatcher.getClass();
        CoroutineContext coroutineContext = CoroutineContexts.plus(ioDispatcher, scopeJob);

        // Make sure the scope always carries a job so it can be cancelled
        this.scope = new ContextScope(coroutineContext.get(JobKey.INSTANCE) == null
                ? coroutineContext.plus(new JobImpl())
                : coroutineContext);
        this.lazyValue = new SynchronizedLazyImpl(new ServiceInitializer(6, this));
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding returns null.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        int i = Build.VERSION.SDK_INT;
        // Notification channels exist only from API 26. Both channels must be registered before
        // any notification posted on them can appear.
        if (i >= 26) {
            ApiOutlines.checkChannelSupport();
            NotificationChannel progressChannel = ApiOutlines.createProgressChannel();
            ApiOutlines.setupProgressChannel(progressChannel);

            ApiOutlines.checkChannelSupport();
            NotificationChannel completionChannel = ApiOutlines.createCompletionChannel();
            ApiOutlines.setupCompletionChannel(completionChannel);

            NotificationManager manager = (NotificationManager) SystemServices.getNotificationManager(this);
            manager.createNotificationChannel(progressChannel);
            manager.createNotificationChannel(completionChannel);
        }
        // A service started with startForegroundService must call startForeground soon after
        // starting, or the system stops it. So the service is promoted here in onCreate, before
        // any command is handled.
        Notification progressNotification = createProgressNotification(0, "Starting...");
        if (i >= 29) {
            p0_2.l(this, progressNotification);
        } else {
            // 1001 is the progress notification id. CANCEL_DOWNLOAD removes the notification by
            // this same id.
            startForeground(1001, progressNotification);
        }
    }

    @Override
    public final void onDestroy() {
        ContextScope cs = this.scope;
        
        // The download coroutine is launched in this scope, so cancelling the scope's job also
        // stops any download still running.
        Job job = (Job) cs.coroutineContext.get(JobKey.INSTANCE);
        if (job != null) {
            job.cancel(null);
            super.onDestroy();
        } else {
            w_2.r(cs, "Scope cannot be cancelled because it does not have a job: ");
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an intent with no action does nothing. START_NOT_STICKY keeps the
        // system from recreating the service after it is killed.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) return Service.START_NOT_STICKY;

        MutexImpl mutex = downloadState;
        switch (action) {
            case "su.dalbemex.cryoffear.action.START_DOWNLOAD":
                // A START command can reach a service that is already running, so the foreground
                // notification is posted again here.
                Notification startNotification = createProgressNotification(0, "Starting...");
                if (Build.VERSION.SDK_INT >= 29) {
                    p0_2.l(this, startNotification);
                } else {
                    startForeground(1001, startNotification);
                }
                
                String targetPath = intent.getStringExtra("target");
                // Without a target path there is nowhere to write the files, so the request is
                // dropped.
                if (targetPath == null) return Service.START_NOT_STICKY;
                
                String serverId = intent.getStringExtra("server");
                EnumEntriesList entries = Server.entries;
                entries.getClass();
                // Finds the Server entry whose id matches the extra. If the id is missing or
                // unknown, id.equals never matches and the default entry below is used.
                ListIteratorAdapter iterator = new ListIteratorAdapter(3, entries);
                Object found;
                do {
                    if (!iterator.hasNext()) {
                        found = null;
                        break;
                    }
                    found = iterator.next();
                } while (!((Server) found).id.equals(serverId));
                Server server = (Server) found;
                if (server == null) {
                    server = Server.MEGA;
                }
                File targetDir = new File(targetPath);
                Job existingJob = downloadJob;
                // Only one download runs at a time. A repeated START while the job is active
                // leaves that job running untouched.
                if (existingJob != null && existingJob.isActive()) {
                    return Service.START_NOT_STICKY;
                }
                
                this.gameTitle = "Cry of Fear";
                
                Downloading newState = new Downloading(0L, 0L, "Starting...");
                // Publishes a zeroed Downloading state so observers show the starting status
                // straight away.
                mutex.compareAndSetState(null, newState);
                
                // The job is launched in this.scope so that onDestroy cancels it.
                downloadJob = CoroutineUtils.launch(this.scope, null, new n0_2(this, server, targetDir, null, 1), 3);
                return Service.START_NOT_STICKY;

            case "su.dalbemex.cryoffear.action.CANCEL_DOWNLOAD":
                Job currentJob = downloadJob;
                if (currentJob != null) {
                    // The coroutine is cancelled first, then the handle is cleared so a later
                    // START is not blocked by a stale job.
                    currentJob.cancel(null);
                }
                downloadJob = null;
                mutex.getClass();
                // Publishes Cancelled so the UI leaves its downloading state.
                mutex.compareAndSetState(null, Cancelled.INSTANCE);
                s_2.g(this);
                
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // The progress notification is ongoing and cannot be swiped away, so it is removed
                // explicitly.
                manager.cancel(1001);
                
                stopSelf();
                return Service.START_NOT_STICKY;

            case "su.dalbemex.cryoffear.action.STOP_DOWNLOAD":
                // STOP only ends the service; it does not change downloadState. Any running
                // download is cancelled by onDestroy through the scope.
                stopSelf();
                return Service.START_NOT_STICKY;
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Posts the final result under id 1002 on the completion channel, so it does not replace the
     * progress notification (1001).
     */
    public static final void showCompletionNotification(DownloadService service, boolean success, String errorMessage) {
        String contentTitle;
        String contentText;
        
        if (success) {
            String gName = service.gameTitle;
            // The title falls back to "Game" when gameTitle was never set by a START command.
            contentTitle = (gName != null ? gName : "Game") + " Installed!";
            contentText = "Game data downloaded successfully";
        } else {
            contentTitle = "Download Failed";
            contentText = errorMessage != null ? errorMessage : "Unknown error";
        }

        // A successful download uses the download-done icon; a failure uses the error icon.
        int notificationIcon = success ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_notify_error;

        Intent launchIntent = new Intent(service, MainActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE exists only from API 23, and from API 31 every PendingIntent must declare
        // its mutability. Older versions get UPDATE_CURRENT alone.
        int intentFlags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent contentIntent = PendingIntent.getActivity(service, 0, launchIntent, intentFlags);

        String channelId = "game_data_download_complete";

        NotificationBuilder builder = new NotificationBuilder(service, channelId);
        builder.contentTitle = NotificationBuilder.limitCharSequenceLength(contentTitle);
        builder.contentText = NotificationBuilder.limitCharSequenceLength(contentText);
        builder.notification.icon = notificationIcon;
        builder.contentIntent = contentIntent;
        // AUTO_CANCEL removes the notification once the user taps it.
        builder.notification.flags |= Notification.FLAG_AUTO_CANCEL;
        
        Notification notification = builder.build();

        NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
        manager.notify(1002, notification);
    }

    /**
     * Builds the ongoing progress notification. progress is a percentage: a value of 42 gives a
     * determinate bar at 42 of 100, while 0 or below gives an indeterminate bar.
     */
    public final Notification createProgressNotification(int progress, String status) {
        Intent launchIntent = new Intent(this, MainActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int intentFlags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, intentFlags);

        Intent cancelIntent = new Intent(this, DownloadService.class);
        cancelIntent.setAction("su.dalbemex.cryoffear.action.CANCEL_DOWNLOAD");
        
        // Request code 1 keeps the cancel PendingIntent separate from the content intent, which
        // uses request code 0.
        PendingIntent cancelPendingIntent = PendingIntent.getService(this, 1, cancelIntent, intentFlags);

        String channelId = "game_data_download";
        int notificationIcon = android.R.drawable.stat_sys_download;

        NotificationBuilder builder = new NotificationBuilder(this, channelId);
        builder.contentTitle = NotificationBuilder.limitCharSequenceLength("Downloading Game Data");
        builder.contentText = NotificationBuilder.limitCharSequenceLength(status);
        builder.notification.icon = notificationIcon;
        builder.contentIntent = contentIntent;
        
        NotificationAction action = new NotificationAction(cancelPendingIntent);
        builder.actions.add(action);
        // ONGOING stops the user from swiping the notification away while the download runs.
        builder.notification.flags |= Notification.FLAG_ONGOING_EVENT;
        
        if (progress > 0) {
            builder.progressMax = 100;
            builder.progress = progress;
            builder.progressIndeterminate = false;
        } else {
            builder.progressMax = 0;
            builder.progress = 0;
            builder.progressIndeterminate = true;
        }

        return builder.build();
    }

    /**
     * Walks rootDir top-down and deletes files ending in .dll, .so, .a, .exe or .bat. Directories
     * stay in place. The count returned includes only files actually deleted; failed deletes and
     * SecurityExceptions are skipped.
     */
    public static final int deleteBinaryFiles(DownloadService service, File rootDir) {
        FileTreeWalk walk = new FileTreeWalk(rootDir, 0, FileWalkDirection.TOP_DOWN);
        FileTreeWalkIterator it = new FileTreeWalkIterator(walk);
        int deletedCount = 0;

        while (it.hasNext()) {
            File file = (File) it.next();
            if (file.isFile()) {
                String name = file.getName();
                name.getClass();
                // Lowercasing with Locale.ROOT keeps the match independent of the device locale.
                // For example, "Engine.DLL" becomes "engine.dll", which matches.
                String lowerName = name.toLowerCase(Locale.ROOT);
                lowerName.getClass();
                
                boolean isBinary = lowerName.endsWith(".dll") || 
                                   lowerName.endsWith(".so") || 
                                   lowerName.endsWith(".a") || 
                                   lowerName.endsWith(".exe") || 
                                   lowerName.endsWith(".bat");

                if (isBinary) {
                    try {
                        if (file.delete()) {
                            deletedCount++;
                        }
                    } catch (SecurityException ignored) {
                    }
                }
            }
        }
        return deletedCount;
    }

}
