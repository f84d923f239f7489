/*
 * Three collectors run on the unconfined dispatcher, so each launch runs at once up to its first
 * suspension, and every later state change reaches the collectors on the calling thread before the
 * next line runs. That makes the last list check one of exact order. Every value must reach all
 * three collectors, a value set twice in a row must arrive once, and cancelling the scope must
 * leave no slots taken.
 */
package sync;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MutexImplTest {
    @Test
    public void collectorsSeeEachChangeAndFreeTheirSlots() {
        MutexImpl m = new MutexImpl(1);
        List<Object> seen = new ArrayList<>();
        CoroutineScope scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getUnconfined());
        for (int i = 0; i < 3; i++) {
            BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                    (s, c) -> m.lockSuspend((v, e) -> seen.add(v) ? Unit.INSTANCE : null, c));
        }
        m.setState(2);
        m.setState(2);
        m.setState(null);
        // The expected list treats this call as a compare-and-set. An expected 5 does not match
        // the current null, so nothing is delivered. An expected null does match, so 3 reaches all
        // three collectors.
        assertFalse(m.tryLockWithOwner(5, 3));
        assertTrue(m.tryLockWithOwner(null, 3));
        assertEquals(3, m.slotCount);
        CoroutineScopeKt.cancel(scope, null);
        assertEquals(0, m.slotCount);
        assertEquals(Arrays.asList(1, 1, 1, 2, 2, 2, null, null, null, 3, 3, 3), seen);
    }
}
