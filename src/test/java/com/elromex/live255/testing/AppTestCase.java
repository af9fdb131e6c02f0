package com.elromex.live255.testing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import android.support.v4.content.LocalBroadcastManager;

import com.elromex.libbridge.ContactModel;
import com.elromex.libbridge.StreamServiceHandler;
import com.elromex.live255.account.StartAndSignInTest;
import com.elromex.live255.activity.MainTabActivity;
import com.elromex.live255.service.NativeLibInitializer;
import com.elromex.live255.utils.M3u8DurationUtils;
import com.elromex.live255.utils.StorageUtils;
import com.elromex.live255.utils.TimelineUtils;
import com.elromex.live255.widget.ActionBarView;
import com.elromex.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Base of every app test: the stub server runs, the app starts as Android would start it. */
@RunWith(LiveTestRunner.class)
public abstract class AppTestCase {

    /**
     * Every controller built in a test, in start order; closeActivities destroys them and empties
     * the list.
     */
    private static final List<ActivityController<?>> sStarted = new ArrayList<>();

    /**
     * Each test is a new app start: support-v4's LocalBroadcastManager, the app's storage root, its
     * native store and contact model are statics that would keep the first test's application,
     * directory and data (Robolectric resets only the framework's statics).
     */
    @Before
    public void startServer() {
        // Reset after start so that no test sees what the previous test left on the server.
        StubServer.start();
        StubServer.reset();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(StorageUtils.class, "sRootDirectory", null);
        // The image cache directories TimelineUtils takes once from the native store (still the first
        // test's; ids restart with the server, so its cached files would be shown under the same names).
        Class<?> cacheDirs = ReflectionHelpers.loadClass(TimelineUtils.class.getClassLoader(), TimelineUtils.class.getName() + "$GlobalVarsPackage");
        ReflectionHelpers.setStaticField(cacheDirs, "sAvatarCacheDir", null);
        ReflectionHelpers.setStaticField(cacheDirs, "sThumbnailCacheDir", null);
        // The native store and the contact model outlive a test as they would not outlive a process,
        // and so do the streaming service's thread (which Robolectric ends with each test) and the
        // lists of downloads under way.
        NativeLibInitializer.terminate();
        ContactModel.close();
        ReflectionHelpers.setStaticField(StreamServiceHandler.class, "sHandler", null);
        // Cleared after terminate so that the next start initializes the native library again.
        ReflectionHelpers.setStaticField(NativeLibInitializer.class, "sInitialized", false);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(M3u8DurationUtils.class, "sDownloadingUrlMap")).clear();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(TimelineUtils.class, "sDownloadingUrlMap")).clear();
    }

    /** Closes what the test started; the main tabs stop the sync and close the store, as the app does. */
    @After
    public void closeActivities() {
        // Replies still under way belong to this test: let them land before its screens close.
        ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor("background tasks", () -> background.getActiveCount() == 0 && background.getQueue().isEmpty());
        // Newest first, so a screen closes before the one that started it.
        for (int i = sStarted.size() - 1; i >= 0; i--) {
            // A screen the app already finished may refuse a step; its destroy (which stops the
            // sync and unregisters its receivers) is still tried.
            try {
                sStarted.get(i).pause().stop();
            } catch (RuntimeException e) {
                // already paused or stopped
            }
            try {
                sStarted.get(i).destroy();
            } catch (RuntimeException e) {
                // already destroyed
            }
        }
        // Cleared so that the next test does not step these controllers again.
        sStarted.clear();
    }

    /** The intent the launcher sends: the manifest's MAIN/LAUNCHER activity. */
    public static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Starts (create, start, resume, visible) the activity an intent names. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return build(type, intent).setup().get();
    }

    /** The controller of the activity an intent names, for a test that steps its lifecycle itself;
     *  closed after the test like a launched one. */
    public static <T extends Activity> ActivityController<T> build(Class<T> type, Intent intent) {
        // As Android does before the next screen shows, screens the app finished are destroyed.
        for (ActivityController<?> started : new ArrayList<>(sStarted)) {
            // The loop walks a copy because finished entries are removed; screens the test already
            // destroyed are skipped.
            if (started.get().isFinishing() && !started.get().isDestroyed()) {
                started.pause().stop().destroy();
                sStarted.remove(started);
            }
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // Registered before any lifecycle step, so a test that never resumes it still gets it
        // closed.
        sStarted.add(controller);
        return controller;
    }

    /** Signs in through the sign-in screen and shows the main tabs it opens (the inbox first). */
    public static MainTabActivity signInToTabs(String identity, String password) {
        return launch(MainTabActivity.class, StartAndSignInTest.signInToMainTabs(identity, password));
    }

    /** The view is laid out and no parent cuts any of it off (Robolectric's screen is 320 dp wide). */
    public static void assertShownWhole(View view) {
        Rect shown = new Rect();
        // getGlobalVisibleRect is false when nothing shows; an equal width means no parent clipped
        // it sideways (height is not checked).
        assertTrue(view.getGlobalVisibleRect(shown) && shown.width() == view.getWidth());
    }

    /** The bar's title is laid out whole (not ellipsized), clear of its left button. */
    public static void assertTitleShownWhole(ActionBarView bar) {
        // The text has no layout until a layout pass runs on the looper.
        waitFor("title laid out", () -> bar.mTitleTextView.getLayout() != null);
        assertTrue(bar.mTitleTextView.getLeft() >= bar.mLeftButton.getRight()
                && bar.mTitleTextView.getLayout().getEllipsisCount(0) == 0);
    }

    /** Runs the main looper (and its delayed tasks) until the condition holds or 15 s pass (the
     *  sync pulls every 10 s). */
    public static void waitFor(String what, Callable<Boolean> condition) {
        // 15 s is longer than the 10 s sync period, so at least one full pull can land.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                // The pause lets background threads, such as server replies, progress between
                // checks.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // An exception from the condition fails the test at once, named by what.
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }
}
