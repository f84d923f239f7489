/*
 * Checks that MainHandlerFactory.createHandler gives a main-looper handler whose messages are
 * asynchronous and whose work runs on that looper.
 */
package app.thread;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainHandlerFactoryTest {
    @Test
    public void handlerIsAsyncAndRunsWorkOnItsLooper() {
        Handler handler = MainHandlerFactory.createHandler(Looper.getMainLooper());
        AtomicReference<Looper> ranOn = new AtomicReference<>();
        Message message = Message.obtain(handler, () -> ranOn.set(Looper.myLooper()));
        handler.sendMessage(message);
        // The handler sets the asynchronous flag when it sends, before anything runs.
        assertTrue(message.isAsynchronous());
        // Robolectric's paused main looper runs queued work only when idled, so ranOn stays null
        // until here.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper(), ranOn.get());
    }
}
