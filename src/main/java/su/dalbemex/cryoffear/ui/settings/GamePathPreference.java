/*
 * Settings row that can show an extra change button beside its normal preference content. The
 * showPathButton flag decides at bind time whether that button is visible, and pressing it goes to
 * a LibraryMenuClickListener built with this preference. The constructors follow the Kotlin
 * default-argument pattern and all funnel into the three-argument form.
 */
package su.dalbemex.cryoffear.ui.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.google.android.material.button.MaterialButton;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

import app.listener.LibraryMenuClickListener;

import su.dalbemex.cryoffear.R;

public final class GamePathPreference extends Preference {
    public boolean showPathButton;
    public Function0 pathListener;

    public GamePathPreference(final Context context) {
        // Mask 6 sets bits 2 and 4, so attrs becomes null and defStyleAttr becomes
        // R.attr.preferenceStyle; the 0 passed here is discarded.
        this(context, null, 0, 6, null);
    }

    public GamePathPreference(final Context context, final AttributeSet attrs) {
        // Mask 4 defaults only defStyleAttr, so the given attrs are kept.
        this(context, attrs, 0, 4, null);
    }

    public GamePathPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        // defStyleRes is always 0 here, so styling comes only from attrs and defStyleAttr.
        super(context, attrs, defStyleAttr, 0);
    }

    // Default-argument constructor: bits of the mask select which arguments fall back to their defaults.
    public GamePathPreference(final Context context, final AttributeSet attrs, int defStyleAttr, final int defStyleRes, final DefaultConstructorMarker $constructor_marker) {
        this(context, (defStyleRes & 2) != 0 ? null : attrs, (defStyleRes & 4) != 0 ? R.attr.preferenceStyle : defStyleAttr);
    }

    @Override
    public final void onBindViewHolder(final PreferenceViewHolder holder) {
        boolean showPathButton;
        super.onBindViewHolder(holder);

        // The button exists only if the row's layout contains a view with this id. If it does not,
        // or the view is not a MaterialButton, the row binds as a plain preference.
        final View view = holder.findViewById(R.id.game_path_change);

        final MaterialButton changeButton;
        if (view instanceof MaterialButton) {
            changeButton = (MaterialButton) view;
        } else {
            changeButton = null;
        }
        if (changeButton != null) {
            showPathButton = this.showPathButton;
            // The flag is read at each bind, so a change
            // shows on the next bind.
            changeButton.setVisibility(showPathButton ? View.VISIBLE : View.GONE);
            changeButton.setContentDescription(changeButton.getContext().getString(R.string.select_storage_location));
            changeButton.setOnClickListener(new LibraryMenuClickListener(3, this));
        }
    }
}
