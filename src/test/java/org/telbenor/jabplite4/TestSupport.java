package org.telbenor.jabplite4;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts JabpLite under Robolectric as a device does: WorkManager initialised as the manifest's
 * start-up provider would, the device's memory figures, then the activity through its real lifecycle.
 */
final class TestSupport
{
    private TestSupport()
    {
    }

    static JabpLite startApp()
    {
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4096L * 1048576L;
        memory.availMem = 1024L * 1048576L;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setMemoryInfo(memory);
        JabpLite app = Robolectric.buildActivity(JabpLite.class).setup().get();
        idle(app);
        return app;
    }

    /** Closes the app as its Exit command does, waits for the close to finish, and starts it again. */
    static JabpLite restart(JabpLite app) throws InterruptedException
    {
        app.finishAndQuit();
        idle(app);
        return startApp();
    }

    /** Waits for the app's worker thread, if one runs, and then for the main looper. */
    static void idle(JabpLite app)
    {
        shadowOf(Looper.getMainLooper()).idle();
        if (app.thread != null) {
            try {
                app.thread.join(20000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
