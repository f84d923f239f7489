/*
 * Library screen that shows the game download state and lets the user start, retry or cancel the
 * download and choose a server. It never downloads by itself. startDownload claims the shared
 * DownloadService.downloadState as Downloading and sends a START_DOWNLOAD intent to
 * DownloadService. onViewCreated launches LibraryDownloadCoroutine in the view lifecycle scope,
 * and updateDownloadState redraws the progress views and opens a dialog for each new Error.
 * updateDownloadControls disables the run button and the download menu item while the state is
 * Downloading, and onResume offers a first-run download prompt when no game data exists.
 */
package su.dalbemex.cryoffear.ui.library;

import androidx.fragment.app.FragmentActivity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentContainerView;
import androidx.lifecycle.LifecycleOwnerKt;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.CoroutineStart;

import kotlin.collections.CollectionsKt;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textview.MaterialTextView;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;

import databinding.FragmentLibraryBinding;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.apkupdate.DownloadState;
import app.apkupdate.Downloading;
import app.apkupdate.Error;
import app.apkupdate.MegaDownloader;
import app.apkupdate.Server;

import java.util.List;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import kotlin.jvm.functions.Function0;

import app.util.Closeables;

import java.util.Iterator;

import java.io.File;
import java.util.ArrayList;

import app.listener.LibraryMenuClickListener;
import app.listener.LibraryDialogClickListener;
import app.listener.LibraryDownloadClickListener;
import app.listener.LibraryDownloadCoroutineKt;
import app.listener.GamePathTask;
import app.listener.ServerOrPathClickListener;

import app.settings.GamePathSettings;

import su.dalbemex.cryoffear.R;
import su.dalbemex.cryoffear.model.DownloadService;

import sync.MutexImpl;

import app.updatecheck.DialogActionListener;
import app.updatecheck.DownloadPromptListener;

import androidx.core.view.MenuProvider;

public final class LibraryFragment extends Fragment implements MenuProvider {

    /**
     * View binding, non-null only between onCreateView and onDestroyView. Code that can run after
     * the view is gone checks it for null, as updateDownloadControls and updateDownloadState do.
     */
    public FragmentLibraryBinding binding;
    
    /**
     * Set in onCreateMenu and cleared in onDestroyView, so it is enabled and disabled together
     * with the run button while the menu exists.
     */
    public MenuItem downloadMenuItem;
    /**
     * Keeps onResume from stacking a second first-run dialog for this fragment instance, even
     * before the preference has been written.
     */
    public boolean firstRunDialogShown;
    /**
     * Last state passed to updateDownloadState. An Error equal to it opens no new dialog, so a
     * repeated emission of the same error shows a single dialog.
     */
    public DownloadState pendingState;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflater.getClass();
        View root = inflater.inflate(R.layout.fragment_library, container, false);

        // Each required view is looked up in turn, and viewId records which one is being checked,
        // so a missing view makes the exception below name that exact id. For example, a layout
        // without runButton fails with "Missing required view with ID: " followed by the runButton
        // resource name.
        int viewId = R.id.bottomButtonsContainer;
        if (root.findViewById(R.id.bottomButtonsContainer) != null) {
            viewId = R.id.cancelButton;
            MaterialButton cancelButton = root.findViewById(R.id.cancelButton);
            if (cancelButton != null) {
                viewId = R.id.downloadProgressContainer;
                LinearLayout progressContainer = root.findViewById(R.id.downloadProgressContainer);
                if (progressContainer != null) {
                    viewId = R.id.downloaderProgress;
                    LinearProgressIndicator progressIndicator = root.findViewById(
                            R.id.downloaderProgress);
                    if (progressIndicator != null) {
                        viewId = R.id.downloaderStatus;
                        MaterialTextView statusText = root.findViewById(R.id.downloaderStatus);
                        if (statusText != null) {
                            viewId = R.id.infoButton;
                            MaterialButton infoButton = root.findViewById(R.id.infoButton);
                            if (infoButton != null) {
                                viewId = R.id.runButton;
                                MaterialButton runButton = root.findViewById(R.id.runButton);
                                if (runButton != null) {
                                    viewId = R.id.settingsFragment;
                                    // The settingsFragment container is only checked, not stored
                                    // in the binding. It hosts the GamePathSettings child that
                                    // onViewCreated adds.
                                    if ((FragmentContainerView) root.findViewById(R.id.settingsFragment)
                                            != null) {
                                        binding = new FragmentLibraryBinding((LinearLayout) root, cancelButton,
                                                progressContainer, progressIndicator, statusText, infoButton, runButton);

                                        FragmentActivity activity = requireActivity();
                                        // Register this fragment as a menu provider bound to the view lifecycle
                                        // Any earlier registration for this fragment is removed
                                        // first, so a recreated view does not leave an observer on
                                        // the old lifecycle.
                                        // The provider is tied to the view lifecycle, so its menu
                                        // follows that lifecycle rather than the fragment's.
                                        activity.addMenuProvider(this, getViewLifecycleOwner());

                                        FragmentLibraryBinding vb = binding;
                                        vb.getClass();
                                        LinearLayout root_ = (LinearLayout) vb.root;
                                        root_.getClass();
                                        return (View) root_;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        String missingId = root.getResources().getResourceName(viewId);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Both references point into the destroyed view, so they are dropped here and later
        // callbacks see null.
        downloadMenuItem = null;
        binding = null;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The shared state may have changed while the fragment was paused, so the controls are
        // refreshed first.
        updateDownloadControls();
        File gameDataDir = Closeables.getBaseDir(requireContext());
        // Runs on the IO dispatcher with the base game directory, in the fragment's lifecycle
        // scope, so it is cancelled when the fragment is destroyed.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), Dispatchers.getIO(), CoroutineStart.DEFAULT, new GamePathTask(gameDataDir, null, 0));

        Context context = requireContext();
        MegaDownloader downloader = new MegaDownloader(context);
        SharedPreferences prefs = downloader.prefs;
        // The prompt is skipped once the preference is set, or once this instance has already
        // shown it.
        if (prefs.getBoolean("first_run_checked", false) || this.firstRunDialogShown) {
            return;
        }

        // Existing game data counts as the first-run check being done, so the preference is stored
        // and no prompt appears.
        if (Closeables.findGameDir(context) != null) {
            prefs.edit().putBoolean("first_run_checked", true).apply();
            return;
        }

        this.firstRunDialogShown = true;
        File targetDir = Closeables.getBaseDir(context);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(R.string.no_game_data_found);
        String msg = getString(R.string.no_game_data_download_message, targetDir.getAbsolutePath());
        builder.setMessage(msg);

        DownloadPromptListener downloadListener = new DownloadPromptListener(downloader, 1, this);
        builder.setPositiveButton(R.string.download_now, downloadListener);

        DialogActionListener cancelListener = new DialogActionListener(2, downloader);
        builder.setNegativeButton(R.string.no_thanks, cancelListener);
        
        // Not cancelable, so the dialog closes only through its two buttons.
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        view.getClass();

        // A recreated view can find the settings fragment already restored in the child manager,
        // so a new one is added only when none is present, which avoids duplicates.
        if (getChildFragmentManager().findFragmentById(R.id.settingsFragment) == null) {
            FragmentManager fm = getChildFragmentManager();
            fm.getClass();
            FragmentTransaction ft = fm.beginTransaction();
            GamePathSettings fragment = new GamePathSettings();
            ft.replace(R.id.settingsFragment, fragment, null);
            ft.commit();
        }

        FragmentLibraryBinding vb = binding;
        vb.getClass();
        // All three buttons use the same listener type, told apart by the number passed in.
        vb.infoButton.setOnClickListener(new LibraryMenuClickListener(0, this));

        FragmentLibraryBinding vb1 = binding;
        vb1.getClass();
        vb1.runButton.setOnClickListener(new LibraryMenuClickListener(1, this));

        FragmentLibraryBinding vb2 = binding;
        vb2.getClass();
        vb2.cancelButton.setOnClickListener(new LibraryMenuClickListener(2, this));

        // Launched in the view lifecycle scope, so it ends with the view rather than with the
        // fragment.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                (scope, continuation) -> LibraryDownloadCoroutineKt.LibraryDownloadCoroutine(this, continuation));
    }

    /**
     * Asks DownloadService to download into the base game directory from the given server. Nothing
     * is sent when the current state is Downloading or when tryLockWithOwner refuses the swap to a
     * fresh Downloading state. If starting the service throws, the state moves to an Error
     * carrying the exception message, or "Could not start download", and the exception is
     * rethrown.
     */
    public final void startDownload(Server server) {
        Context context = requireContext();
        File targetDir = Closeables.getBaseDir(context);
        MutexImpl mutex = DownloadService.downloadState;
        Context context2 = requireContext();
        targetDir.getClass();
        MutexImpl mutex2 = DownloadService.downloadState;
        DownloadState current = (DownloadState) mutex2.getOwner();
        if (current instanceof Downloading) {
            return;
        }
        Downloading newState = new Downloading(0L, 0L, "Starting...");
        if (!mutex2.tryLockWithOwner(current, newState)) {
            return;
        }

        Intent serviceIntent = new Intent(context2, DownloadService.class);
        serviceIntent.setAction("su.dalbemex.cryoffear.action.START_DOWNLOAD");
        // These extras are what onStartCommand reads: "target" as the directory path and "server"
        // as the server id.
        serviceIntent.putExtra("target", targetDir.getAbsolutePath());
        serviceIntent.putExtra("server", server.id);

        try {
            // startForegroundService exists from API 26. The service then enters the foreground in
            // its onCreate.
            if (Build.VERSION.SDK_INT >= 26) {
                context2.startForegroundService(serviceIntent);
            } else {
                context2.startService(serviceIntent);
            }
        } catch (Exception e) {
            String msg = e.getMessage();
            // The swap expects newState, so it replaces only the state this call set.
            DownloadService.downloadState.tryLockWithOwner(newState, new Error(msg != null ? msg : "Could not start download", null, false));
            throw e;
        }
    }

    /**
     * Enables the run button and the download menu item only when the shared state is not
     * Downloading, and draws the disabled run button at half opacity. A missing menu item or
     * binding is skipped, so this can be called before the menu exists or after the view is gone.
     */
    public final void updateDownloadControls() {
        MutexImpl mutex = (MutexImpl) DownloadService.downloadStateHolder.value;
        Object state = mutex.getOwner();
        boolean isDownloading = state instanceof Downloading;
        if (this.downloadMenuItem != null) {
            this.downloadMenuItem.setEnabled(!isDownloading);
        }
        if (this.binding != null) {
            FragmentLibraryBinding vb = this.binding;
            vb.getClass();
            MaterialButton btn = (MaterialButton) vb.runButton;
            btn.setEnabled(!isDownloading);
            btn.setAlpha(isDownloading ? 0.5f : 1.0f);
        }
    }

    /**
     * Shows the shared download state: the progress and the Cancel button only while Downloading,
     * and one dialog for each new Error. Called on the main thread by LibraryDownloadCoroutine.
     */
    public final void updateDownloadState(Object value) {
        DownloadState state = (DownloadState) value;
        updateDownloadControls();
        FragmentLibraryBinding vb = this.binding;
        if (vb == null) {
            return;
        }
        boolean isDownloading = state instanceof Downloading;
        vb.downloadProgressContainer.setVisibility(isDownloading ? View.VISIBLE : View.GONE);
        vb.cancelButton.setVisibility(isDownloading ? View.VISIBLE : View.GONE);
        if (isDownloading) {
            Downloading downloading = (Downloading) state;
            // Percentage from the byte counts; for example, current 25 and total 200 give
            // 25*100/200 = 12. Multiplying before dividing, in long, keeps the value from
            // truncating to 0. A total of 0 or less shows an indeterminate bar instead.
            if (downloading.total > 0) {
                vb.downloaderProgress.setIndeterminate(false);
                vb.downloaderProgress.setProgressCompat((int) (downloading.current * 100 / downloading.total), false);
            } else {
                vb.downloaderProgress.setIndeterminate(true);
            }
            vb.downloaderStatus.setText(downloading.status);
        }
        if (state instanceof Error && !state.equals(this.pendingState)) {
            Error error = (Error) state;
            Server server = error.unavailableSlot;
            // An Error without a server in unavailableSlot retries with the saved
            // "download_server" preference, or with MEGA when no entry matches it.
            if (server == null) {
                String serverId = requireContext().getSharedPreferences("game_data_downloader", Context.MODE_PRIVATE)
                        .getString("download_server", "mega");
                server = Server.MEGA;
                for (Server entry : Server.entries) {
                    if (entry.id.equals(serverId)) {
                        server = entry;
                    }
                }
            }
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
            builder.setMessage(error.message);
            // Retry receives the server chosen above, Server opens server selection, and Cancel
            // only closes the dialog.
            builder.setPositiveButton(R.string.retry, new LibraryDownloadClickListener(this, server, 2));
            builder.setNeutralButton(R.string.server, new LibraryDialogClickListener(this, 3));
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        }
        // Stored on every call, so a different state in between resets the guard and a later
        // identical error can open a dialog again.
        this.pendingState = state;
    }

    /**
     * Shows a single-choice list of every server by display name, with the saved "download_server"
     * choice preselected. An unknown saved id preselects MEGA, and an index below 0 falls back to
     * the first item. The choice and the cancel button both go to listeners built with callback.
     */
    public final void showServerPicker(Function0 callback) {
        Context context = requireContext();
        MegaDownloader downloader = new MegaDownloader(context);
        
        List<Server> entries = Server.entries;
        ArrayList list = new ArrayList(CollectionsKt.collectionSizeOrDefault(entries, 10));
        Iterator<Server> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Server server = (Server) iterator.next();
            list.add(getString(server.nameRes));
        }

        // Items keep the order of Server.entries, so the checked index maps back to the same
        // entry.
        String[] items = (String[]) list.toArray(new String[0]);

        SharedPreferences prefs = downloader.prefs;
        String serverId = prefs.getString("download_server", "mega");

        entries.getClass();
        Iterator<Server> lookup = entries.iterator();
        Object found;
        do {
            if (!lookup.hasNext()) {
                found = null;
                break;
            }
            found = lookup.next();
        } while (!((Server) found).id.equals(serverId));
        Server selected = (Server) found;
        if (selected == null) selected = Server.MEGA;
        
        int index = entries.indexOf(selected);
        if (index < 0) index = 0;

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(R.string.download_server_dialog_title);

        ServerOrPathClickListener listener = new ServerOrPathClickListener(entries, downloader, context, callback);
        builder.setSingleChoiceItems((CharSequence[]) items, index, listener);

        DialogActionListener cancelListener = new DialogActionListener(1, callback);
        builder.setNegativeButton(android.R.string.cancel, cancelListener);

        builder.show();
    }

    /**
     * Handles the download menu item and does nothing while the state is Downloading. Otherwise it
     * resolves the saved server, defaulting to MEGA when the id is unknown, and asks before
     * downloading. Existing game data brings up an overwrite prompt; otherwise an install prompt
     * names the server. Both prompts offer a Server button to choose another server first.
     */
    public final void confirmDownload() {
        MutexImpl mutex = (MutexImpl) DownloadService.downloadStateHolder.value;
        Object state = mutex.getOwner();
        if (state instanceof Downloading) {
            return;
        }

        Context context = requireContext();
        String prefsName = "game_data_downloader";
        // Same preferences file and key that updateDownloadState reads when an Error carries no
        // server.
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String serverId = prefs.getString("download_server", "mega");

        List<Server> entries = Server.entries;
        entries.getClass();
        Iterator<Server> lookup = entries.iterator();
        Object found;
        do {
            if (!lookup.hasNext()) {
                found = null;
                break;
            }
            found = lookup.next();
        } while (!((Server) found).id.equals(serverId));
        Server selected = (Server) found;
        if (selected == null) selected = Server.MEGA;

        // Found game data switches to the overwrite prompt, whose Keep button only closes the
        // dialog.
        if (Closeables.findGameDir(context) != null) {
            String appName = "Cry of Fear";
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
            builder.setTitle(R.string.overwrite_confirm_title);
            builder.setMessage(getString(R.string.overwrite_confirm_message, appName));
            builder.setPositiveButton(R.string.overwrite, new LibraryDownloadClickListener(this, selected, 0));
            builder.setNeutralButton(R.string.server, new LibraryDialogClickListener(this, 3));
            builder.setNegativeButton(R.string.keep, null);
            builder.show();

        } else {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
            builder.setTitle(R.string.install_cryoffear_title);
            String msg = getString(R.string.download_dialog_message, getString(selected.nameRes));
            builder.setMessage(msg);
            builder.setPositiveButton(android.R.string.yes, new LibraryDownloadClickListener(this, selected, 1));
            builder.setNeutralButton(R.string.server, new LibraryDialogClickListener(this, 0));
            builder.setNegativeButton(android.R.string.no, null);
            builder.show();
        }
    }

    @Override
    public final void onCreateMenu(Menu menu, MenuInflater menuInflater) {
        menu.getClass();
        menuInflater.getClass();
        menuInflater.inflate(R.menu.menu_library, menu);
        // The item is stored and set from the current state right away, since the menu can be
        // created after the last state update.
        downloadMenuItem = menu.findItem(R.id.action_download);
        updateDownloadControls();
    }

    @Override
    public final void onPrepareMenu(Menu menu) {
    }

    @Override
    public final boolean onMenuItemSelected(MenuItem menuItem) {
        menuItem.getClass();
        int id = menuItem.getItemId();
        if (id == R.id.action_download) {
            confirmDownload();
            return true;
        } else if (id == R.id.action_discord) {
            Uri uri = Uri.parse(getString(R.string.discord_invite_url));
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        }
        // Returning false leaves unhandled items to other menu providers or the activity.
        return false;
    }

    @Override
    public final void onMenuClosed(Menu menu) {
    }
}
