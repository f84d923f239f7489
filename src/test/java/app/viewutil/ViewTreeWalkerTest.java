/*
 * Checks ViewTreeWalker.getViews on the inflated library layout: the root comes first and every
 * view appears exactly once.
 */
package app.viewutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import java.util.HashSet;
import java.util.List;

import kotlin.sequences.SequencesKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import su.dalbemex.cryoffear.R;

@RunWith(RobolectricTestRunner.class)
public class ViewTreeWalkerTest {
    @Test
    public void yieldsRootThenEveryViewOnce() {
        // The theme wrapper gives Material views the attributes they need to inflate.
        View root = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)).inflate(R.layout.fragment_library, null);
        List<View> views = SequencesKt.toList(new ViewTreeWalker(root).getViews());
        assertSame(root, views.get(0));
        assertEquals(9, views.size());
        // Nine items that are also nine distinct ones mean no view is yielded twice.
        assertEquals(9, new HashSet<>(views).size());
    }
}
