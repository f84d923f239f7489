/*
 * Holds direct references to the library layout's views so the screen can reach them without
 * repeated lookups. The constructor only stores its arguments, so each field is whatever view the
 * caller found.
 */
package databinding;

import android.widget.LinearLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textview.MaterialTextView;

/**
 * View binding of fragment_library: its root and the views that the library screen uses.
 */
public final class FragmentLibraryBinding {
    /**
     * root is the top LinearLayout of fragment_library; ViewTreeWalkerTest counts nine views in
     * that layout, root included.
     */
    public final LinearLayout root;
    public final MaterialButton cancelButton;
    public final LinearLayout downloadProgressContainer;
    public final LinearProgressIndicator downloaderProgress;
    public final MaterialTextView downloaderStatus;
    public final MaterialButton infoButton;
    public final MaterialButton runButton;

    public FragmentLibraryBinding(LinearLayout root, MaterialButton cancelButton, LinearLayout downloadProgressContainer,
            LinearProgressIndicator downloaderProgress, MaterialTextView downloaderStatus, MaterialButton infoButton,
            MaterialButton runButton) {
        this.root = root;
        this.cancelButton = cancelButton;
        this.downloadProgressContainer = downloadProgressContainer;
        this.downloaderProgress = downloaderProgress;
        this.downloaderStatus = downloaderStatus;
        this.infoButton = infoButton;
        this.runButton = runButton;
    }
}
