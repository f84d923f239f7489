/*
 * Runs the game data download as a foreground service and publishes its progress through the
 * static downloadState, which the library screen also reads. onCreate creates both notification
 * channels and enters the foreground with notification 1001. onStartCommand then dispatches on the
 * intent action. START_DOWNLOAD picks a server, hands the shared state a fresh Downloading value
 * and launches runDownload in the service's own IO scope. CANCEL_DOWNLOAD cancels that job, writes
 * Cancelled and removes the notification, and STOP_DOWNLOAD only stops the service. onDestroy
 * cancels the whole scope, which also ends any download still running; the static helpers post the
 * result notification (1002) and delete binary files under a directory.
 */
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

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineScopeKt;

import kotlinx.coroutines.CoroutineStart;

import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.SupervisorKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;

import downloader.Cancelled;
import app.apkupdate.Downloading;
import app.apkupdate.Idle;
import app.apkupdate.Server;

import java.util.List;

import kotlin.io.FileWalkDirection;
import kotlin.io.FilesKt;
import kotlin.Lazy;

import holders.ValueHolder;

import java.util.Iterator;

import java.io.File;
import java.util.Locale;

import kotlin.LazyKt;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import java.util.concurrent.CancellationException;

import kotlinx.coroutines.CoroutineDispatcher;

import kotlinx.coroutines.CoroutineScope;

import android.content.pm.ServiceInfo;

import su.dalbemex.cryoffear.MainActivity;

import sync.MutexImpl;

public final class DownloadService extends Service {

    /**
     * Process-wide download state, starting as Idle. LibraryFragment reads it through getOwner and
     * swaps it with tryLockWithOwner, and this service replaces it on start and cancel, so both
     * sides work on this one instance.
     */
    public static final MutexImpl downloadState = new MutexImpl(Idle.INSTANCE);
    /**
     * LibraryFragment reads this holder's value as a MutexImpl when it refreshes its controls.
     */
    public static final ValueHolder downloadStateHolder = new ValueHolder(19, downloadState);

    /**
     * Scope owned by this service instance: every download job is launched in it, and onDestroy
     * cancels it.
     */
    public final CoroutineScope scope;
    public final Lazy downloader;

    /**
     * The running download. START_DOWNLOAD checks it so that a second request is ignored while it
     * is active, and CANCEL_DOWNLOAD cancels it.
     */
    public Job downloadJob;
    /**
     * Title for the success notification. It stays null until a start request sets it, and a null
     * title shows as "Game Installed!".
     */
    public String gameTitle;
    public int progress;

    public DownloadService() {
        CoroutineDispatcher ioDispatcher = Dispatchers.getIO();
        // A supervisor job lets a failed child coroutine end without cancelling the scope, so one
        // failed download does not prevent later launches in it.
        Job scopeJob = SupervisorKt.SupervisorJob(null);
        ioDispatcher.getClass();
        CoroutineContext coroutineContext = ioDispatcher.plus(scopeJob);

        // Make sure the scope always carries a job so it can be cancelled
        this.scope = CoroutineScopeKt.CoroutineScope(coroutineContext.get(Job.Key) == null
                ? coroutineContext.plus(JobKt.Job(null))
                : coroutineContext);
        this.downloader = LazyKt.lazy(new ServiceInitializer(6, this));
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding is refused by returning null.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        int i = Build.VERSION.SDK_INT;
        // Notification channels exist from API 26. The progress channel uses low importance, so
        // its frequent updates make no sound, and the result channel uses default importance.
        if (i >= 26) {
            NotificationChannel progressChannel = new NotificationChannel("game_data_download", "Download progress", NotificationManager.IMPORTANCE_LOW);

            NotificationChannel completionChannel = new NotificationChannel("game_data_download_complete", "Download result", NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(progressChannel);
            manager.createNotificationChannel(completionChannel);
        }
        // A service started through startForegroundService must call startForeground shortly
        // after. Doing it here, under id 1001, covers that requirement before any command is
        // handled.
        Notification progressNotification = createProgressNotification(0, "Starting...");
        // The startForeground overload that takes a service type exists from API 29, where the
        // data sync type is passed.
        if (i >= 29) {
            startForeground(1001, progressNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(1001, progressNotification);
        }
    }

    @Override
    public final void onDestroy() {
        CoroutineScope cs = this.scope;
        
        // The constructor always puts a job into the scope, so this lookup finds it and the
        // exception branch is not reached. Cancelling this job also cancels downloadJob, which is
        // its child.
        Job job = cs.getCoroutineContext().get(Job.Key);
        if (job != null) {
            job.cancel((CancellationException) null);
            super.onDestroy();
        } else {
            throw new IllegalStateException("Scope cannot be cancelled because it does not have a job: " + cs);
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, starts nothing. START_NOT_STICKY on every path
        // means the system does not recreate the service after killing it.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) return Service.START_NOT_STICKY;

        MutexImpl mutex = downloadState;
        switch (action) {
            case "su.dalbemex.cryoffear.action.START_DOWNLOAD":
                // Resets the foreground notification to the "Starting..." state for this request.
                Notification startNotification = createProgressNotification(0, "Starting...");
                if (Build.VERSION.SDK_INT >= 29) {
                    startForeground(1001, startNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                } else {
                    startForeground(1001, startNotification);
                }
                
                String targetPath = intent.getStringExtra("target");
                if (targetPath == null) return Service.START_NOT_STICKY;
                
                String serverId = intent.getStringExtra("server");
                // Linear search for the server whose id equals the "server" extra. A missing or
                // unknown id leaves found as null, so the request falls back to MEGA; for example,
                // a null extra matches no id and selects MEGA.
                List<Server> entries = Server.entries;
                entries.getClass();
                Iterator<Server> iterator = entries.iterator();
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
                if (existingJob != null && existingJob.isActive()) {
                    return Service.START_NOT_STICKY;
                }
                
                this.gameTitle = "Cry of Fear";
                
                // Zero bytes done, zero total and the "Starting..." status, handed to the shared
                // state before the job launches.
                Downloading newState = new Downloading(0L, 0L, "Starting...");
                mutex.compareAndSetState(null, newState);
                
                // The lambda below needs an effectively final copy of the chosen server.
                final Server chosen = server;
                // The download runs on the scope's IO dispatcher. The returned job is kept for the
                // active check and for cancellation.
                downloadJob = BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        (scope, continuation) -> DownloadJobKt.runDownload(this, chosen, targetDir, continuation));
                return Service.START_NOT_STICKY;

            case "su.dalbemex.cryoffear.action.CANCEL_DOWNLOAD":
                // Cancelling first stops the running download. Clearing the reference then lets
                // the next START_DOWNLOAD launch a new job.
                Job currentJob = downloadJob;
                if (currentJob != null) {
                    currentJob.cancel((CancellationException) null);
                }
                downloadJob = null;
                mutex.getClass();
                mutex.compareAndSetState(null, Cancelled.INSTANCE);
                // Removes the foreground notification, and id 1001 is also cancelled directly
                // through NotificationManager before the service stops itself.
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
                
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                manager.cancel(1001);
                
                stopSelf();
                return Service.START_NOT_STICKY;

            case "su.dalbemex.cryoffear.action.STOP_DOWNLOAD":
                // Stops the service without touching the job or the shared state. onDestroy then
                // cancels the scope, and with it any running download.
                stopSelf();
                return Service.START_NOT_STICKY;
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Posts the final result under id 1002, separate from progress id 1001, on the result channel
     * created in onCreate. A failure without a message reads "Unknown error". Tapping the
     * notification opens MainActivity and dismisses it.
     */
    public static final void showCompletionNotification(DownloadService service, boolean success, String errorMessage) {
        String contentTitle;
        String contentText;
        
        if (success) {
            String gName = service.gameTitle;
            contentTitle = (gName != null ? gName : "Game") + " Installed!";
            contentText = "Game data downloaded successfully";
        } else {
            contentTitle = "Download Failed";
            contentText = errorMessage != null ? errorMessage : "Unknown error";
        }

        int notificationIcon = success ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_notify_error;

        Intent launchIntent = new Intent(service, MainActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is added only from API 23, where it exists.
        int intentFlags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent contentIntent = PendingIntent.getActivity(service, 0, launchIntent, intentFlags);

        String channelId = "game_data_download_complete";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, channelId);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setSmallIcon(notificationIcon);
        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(true);
        
        Notification notification = builder.build();

        NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
        manager.notify(1002, notification);
    }

    /**
     * Builds the ongoing notification shown while downloading. progress is a percentage: a value
     * above 0 gives a determinate bar out of 100 (40 shows 40 of 100), while 0 or less gives an
     * indeterminate bar. Its Cancel action sends CANCEL_DOWNLOAD back to this service.
     */
    public final Notification createProgressNotification(int progress, String status) {
        Intent launchIntent = new Intent(this, MainActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int intentFlags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, intentFlags);

        Intent cancelIntent = new Intent(this, DownloadService.class);
        cancelIntent.setAction("su.dalbemex.cryoffear.action.CANCEL_DOWNLOAD");
        
        PendingIntent cancelPendingIntent = PendingIntent.getService(this, 1, cancelIntent, intentFlags);

        String channelId = "game_data_download";
        int notificationIcon = android.R.drawable.stat_sys_download;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setContentTitle("Downloading Game Data");
        builder.setContentText(status);
        builder.setSmallIcon(notificationIcon);
        builder.setContentIntent(contentIntent);
        
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancel", cancelPendingIntent);
        // Ongoing, so the user cannot swipe it away while the download runs.
        builder.setOngoing(true);
        
        if (progress > 0) {
            builder.setProgress(100, progress, false);
        } else {
            builder.setProgress(0, 0, true);
        }

        return builder.build();
    }

    /**
     * Walks rootDir top-down and deletes each regular file whose name ends in .dll, .so, .a, .exe
     * or .bat, ignoring case. Returns how many of those deletions succeeded.
     */
    public static final int deleteBinaryFiles(DownloadService service, File rootDir) {
        Iterator<File> it = FilesKt.walk(rootDir, FileWalkDirection.TOP_DOWN).iterator();
        int deletedCount = 0;

        while (it.hasNext()) {
            File file = (File) it.next();
            if (file.isFile()) {
                String name = file.getName();
                name.getClass();
                // Locale.ROOT keeps lowercasing independent of the device language, so "Game.DLL"
                // becomes "game.dll" and matches the .dll suffix.
                String lowerName = name.toLowerCase(Locale.ROOT);
                lowerName.getClass();
                
                boolean isBinary = lowerName.endsWith(".dll") || 
                                   lowerName.endsWith(".so") || 
                                   lowerName.endsWith(".a") || 
                                   lowerName.endsWith(".exe") || 
                                   lowerName.endsWith(".bat");

                if (isBinary) {
                    // A file is skipped, and the walk goes on, when delete returns false or throws
                    // SecurityException.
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
