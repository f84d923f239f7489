/*
 * Checks that ProcessorInit.process, given no annotations and a null round environment, returns
 * false and so claims none.
 */
package app.process;

import static org.junit.Assert.assertFalse;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProcessorInitTest {
    @Test
    public void claimsNothing() {
        assertFalse(new ProcessorInit().process(Collections.emptySet(), null));
    }
}
