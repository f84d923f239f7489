// The device-side host parts Robolectric leaves out: real free-space figures and running started services.
package host;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

public final class Host {
    private static Application app;
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static final Map<String, Integer> startIds = new HashMap<>();

    private Host() {}

    public static void freeSpace(File dir) {
        long b = ShadowStatFs.BLOCK_SIZE;
        // Counts are capped to int because registerStats takes ints, so a disk larger than
        // Integer.MAX_VALUE blocks reports less than a real StatFs would.
        ShadowStatFs.registerStats(dir, blocks(dir.getTotalSpace() / b),
                blocks(dir.getFreeSpace() / b), blocks(dir.getUsableSpace() / b));
    }

    private static int blocks(long n) {
        return (int) Math.min(n, Integer.MAX_VALUE);
    }

    @SuppressWarnings({"unchecked", "rawtypes", "deprecation"})
    public static Service runStartedServices(Application application) throws ClassNotFoundException {
        if (application != app) {
            app = application;
            running.clear();
            startIds.clear();
        }
        Service last = null;
        Intent intent;
        // Started services run only when this method is called, and their start commands run
        // inline on the caller's thread, unlike Android, which schedules them on the main thread
        // by itself.
        while ((intent = Shadows.shadowOf(application).getNextStartedService()) != null) {
            destroyStopped();
            String name = intent.getComponent().getClassName();
            ServiceController c = running.get(name);
            if (c == null) {
                Class cls = Class.forName(name, true, application.getClassLoader());
                c = Robolectric.buildService(cls, intent).create();
                running.put(name, c);
            }
            int id = startIds.merge(name, 1, Integer::sum);
            c.withIntent(intent).startCommand(0, id);
            last = (Service) c.get();
        }
        destroyStopped();
        return last;
    }

    /** Android destroys a service once it stops itself; Robolectric only records the stop. */
    private static void destroyStopped() {
        for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = running.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ServiceController<? extends Service>> e = it.next();
            if (Shadows.shadowOf(e.getValue().get()).isStoppedBySelf()) {
                e.getValue().destroy();
                startIds.remove(e.getKey());
                it.remove();
            }
        }
    }
}
