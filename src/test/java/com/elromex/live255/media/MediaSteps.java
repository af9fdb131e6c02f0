package com.elromex.live255.media;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import com.elromex.libbridge.CacheStore;
import com.elromex.libbridge.StreamServiceHandler;
import com.elromex.libbridge.StreamServiceHandler.StreamingTaskInfo;
import com.elromex.live255.testing.AppTestCase;
import com.elromex.live255.utils.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Steps the media tests share: device output that Robolectric does not make, and the upload queue. */
final class MediaSteps {
    /**
     * MediaSteps holds static steps only and is never instantiated.
     */
    private MediaSteps() {
    }

    /** MediaRecorder writes nothing under Robolectric: the app's recordings (names ending in suffix) get bytes here. */
    static void writeRecordings(Activity activity, String suffix, int size) throws Exception {
        // The root directory must exist: listFiles returns null otherwise and the loop throws.
        // Only files whose names end in suffix are written.
        File[] files = new File(StorageUtils.getRootDirectory(activity)).listFiles(
                (dir, name) -> name.endsWith(suffix));
        for (File f : files) {
            try (FileOutputStream out = new FileOutputStream(f)) {
                // FileOutputStream truncates, so each matching file ends up with exactly size zero
                // bytes.
                out.write(new byte[size]);
            }
        }
    }

    /** Taps a TextImageButton as a finger would: its inner Button holds the click listener. */
    static void tap(ViewGroup textImageButton) {
        // Only the first Button child is clicked. The test fails if there is none.
        for (int i = 0; i < textImageButton.getChildCount(); i++) {
            if (textImageButton.getChildAt(i) instanceof Button) {
                textImageButton.getChildAt(i).performClick();
                return;
            }
        }
        fail("no button in " + textImageButton);
    }

    /** The streaming engine's task list, as the app reads it. */
    static List<StreamingTaskInfo> streamingTasks(Activity activity) {
        // The list acts as a holder the callback can fill. It stays empty until onSuccess runs.
        final List<List<StreamingTaskInfo>> result = new ArrayList<>();
        StreamServiceHandler.instance().readAllStreamingTasks(new StreamServiceHandler.StreamingCallback(activity) {
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(Object tasks) {
                result.add((List<StreamingTaskInfo>) tasks);
            }

            @Override
            public void onFailure() {
            }
        });
        AppTestCase.waitFor("task list", () -> !result.isEmpty());
        return result.get(0);
    }

    /**
     * The task whose publish data carries this server id, or null. Server ids restart with every
     * test while the engine's tasks live on, so the newest such task (handles grow) is taken.
     */
    static StreamingTaskInfo taskFor(Activity activity, int publishId) {
        StreamingTaskInfo found = null;
        for (StreamingTaskInfo t : streamingTasks(activity)) {
            // This PublishData is only a container for getMediaPublishData to fill. Tasks for
            // which that call returns false are skipped.
            CacheStore.PublishData data = new CacheStore.PublishData(t.getUuid(), false, "", 0, 0, 0);
            if (CacheStore.getMediaPublishData(t.getUuid(), data) && data.getPublishId() == publishId
                    && (found == null || t.getStreamingTask() > found.getStreamingTask())) {
                found = t;
            }
        }
        return found;
    }

    /** The handle of the newest task the engine holds (0 if none): later tasks have higher ones. */
    static int newestTask(Activity activity) {
        int newest = 0;
        for (StreamingTaskInfo t : streamingTasks(activity)) {
            newest = Math.max(newest, t.getStreamingTask());
        }
        return newest;
    }

    /** Whether the engine still holds the task with this handle. */
    static boolean holds(Activity activity, int streamingTask) {
        for (StreamingTaskInfo t : streamingTasks(activity)) {
            if (t.getStreamingTask() == streamingTask) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like AppTestCase.waitFor, but lets the clock run: the streaming service polls its engine with
     * delayed messages, which come due only as Robolectric's clock moves on.
     */
    static void runClockUntil(String what, Callable<Boolean> condition) {
        // The limit is 15 s of wall time. Each round advances Robolectric's clock 50 ms and sleeps
        // at least 10 ms, so at most 1500 rounds, or 75 s of simulated time, can pass.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                if (condition.call()) {
                    return;
                }
                // The real sleep gives other threads wall time between polls.
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // An exception from the condition fails the test with its description. Running out of
            // time falls through to fail below.
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }
}
