/*
 * Starts MainActivity against fake hosts and checks the library screen it shows: the run and info
 * buttons, four settings rows, and visible download and discord menu items.
 */
package su.dalbemex.cryoffear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;

import androidx.recyclerview.widget.RecyclerView;

import host.FakeHosts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private FakeHosts hosts;

    @Before
    public void startHosts() throws Exception {
        // The hosts start before each test so the update check launched in onCreate has a server
        // to reach.
        hosts = FakeHosts.start();
    }

    @After
    public void stopHosts() {
        hosts.stop();
    }

    @Test
    public void startShowsLibraryScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper lets pending fragment and menu work finish.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.runButton));
        assertNotNull(activity.findViewById(R.id.infoButton));
        RecyclerView settings = activity.findViewById(R.id.recycler_view);
        assertEquals(4, settings.getAdapter().getItemCount());
        // The options menu comes from the shadow activity, so its items can be checked without
        // opening it.
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.action_download).isVisible());
        assertTrue(menu.findItem(R.id.action_discord).isVisible());
    }
}
