// The start command: MainActivity under Robolectric, its screen saved to target/screen.png and its texts printed.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.viewutil.ViewTreeWalker;

import java.io.FileOutputStream;
import java.util.Iterator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import su.dalbemex.cryoffear.MainActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        FakeHosts hosts = FakeHosts.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the paused main looper runs only tasks that are already due. Delayed posts stay
        // queued, unlike on a device, where time passes and they run.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        for (Iterator<View> views = new ViewTreeWalker(root).getViews().iterator(); views.hasNext(); ) {
            View view = views.next();
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
                System.out.println("screen: " + ((TextView) view).getText());
            }
        }
        hosts.stop();
    }
}
