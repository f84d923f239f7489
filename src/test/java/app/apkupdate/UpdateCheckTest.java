/*
 * Checks UpdateCheck.check against a fake release feed served by FakeHosts, covering a newer
 * build, an older one, an HTTP error and broken JSON.
 */
package app.apkupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import host.FakeHosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Test
    public void threeBuildsAheadIsAnUpdateAndBadFeedsFail() throws Exception {
        FakeHosts hosts = FakeHosts.start();
        String feed = "/repos/example-dev/xash3d-fwgs-COF/releases/tags/continuous";
        hosts.json(feed, "{\"body\":\"buildnum 4253\"}");
        // 4253 gives Available and 4252 gives NoUpdate, so the cutoff lies between them.
        assertEquals(new Available(new UpdateInfo(4253, "continuous")), UpdateCheck.check());
        hosts.json(feed, "{\"body\":\"buildnum 4252\"}");
        assertSame(NoUpdate.INSTANCE, UpdateCheck.check());
        hosts.status(feed, 500);
        assertEquals("HTTP 500", ((UpdateFailure) UpdateCheck.check()).message);
        // Truncated JSON must end as an UpdateFailure, not as an exception.
        hosts.json(feed, "{\"body\":");
        assertTrue(UpdateCheck.check() instanceof UpdateFailure);
        hosts.stop();
    }
}
