package com.elromex.live255.testing;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.elromex.stubserver.StubServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Base of every app test: the stub server runs, the app starts as Android would start it. */
@RunWith(LiveTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void startServer() {
        StubServer.start();
        StubServer.reset();
    }

    /**
     * support-v4's LocalBroadcastManager is a process-wide singleton holding the application it was
     * first asked with and every receiver registered since; each test gets a new application, so
     * the singleton is forgotten and made again for it (as in a new process).
     */
    @Before
    public void forgetLocalBroadcastManager() throws Exception {
        java.lang.reflect.Field instance =
                android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The intent the launcher sends: the manifest's MAIN/LAUNCHER activity. */
    public static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Starts (create, start, resume, visible) the activity an intent names. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** Runs the main looper (and its delayed tasks) until the condition holds or 10 s pass. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }
}
