package com.elromex.live255.broadcast;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.elromex.live255.PLTAppConstants;
import com.elromex.live255.R;
import com.elromex.live255.activity.ActivityInTab;
import com.elromex.live255.activity.AudioBroadcastActivity;
import com.elromex.live255.activity.UploadTaskManagerActivity;
import com.elromex.live255.testing.AppTestCase;
import com.elromex.live255.utils.StorageUtils;
import com.elromex.stubserver.StubServer;

import org.json.JSONArray;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The timeline header's uploading button counts the pending uploads and opens the upload manager. */
public class UploadingButtonTest extends AppTestCase {

    @Test
    public void pendingAudioUploadShowsInHeaderAndOpensUploadManager() throws Exception {
        StubServer.createUser("Alice", "alice@example.com", "secret1");
        ActivityInTab tab = BroadcastTestSupport.openBroadcastTab("alice@example.com", "secret1");
        final Button uploading = (Button) tab.findViewById(R.id.uploadingFilesButton);

        // An audio broadcast whose 4 MB recording then uploads (the engine sends 64 KB per 50 ms).
        AudioBroadcastActivity audio = launch(AudioBroadcastActivity.class, new Intent(tab, AudioBroadcastActivity.class));
        audio.findViewById(R.id.audioBroadcastviewStartRecord).performClick();
        // The audio broadcast exists on the server once recording starts; its recording is written
        // afterwards.
        waitFor("audio broadcast on the server", () -> new JSONArray(StubServer.broadcasts()).length() == 1);
        // 4 << 20 = 4,194,304 bytes. At 64 KB per 50 ms that is 64 sends, about 3.2 s of clock.
        // The bytes must be in place before recording stops.
        microphoneWrites(audio, 4 << 20);
        audio.findViewById(R.id.audioBroadcastviewStopRecord).performClick();

        runClockUntil("uploading button", () -> uploading.isShown());
        // The label counts uploads, here 1 item.
        assertEquals("1 items waiting to upload", uploading.getText().toString());
        uploading.performClick();
        Intent open = shadowOf(tab).getNextStartedActivity();
        assertEquals(UploadTaskManagerActivity.class.getName(), open.getComponent().getClassName());
        // The upload manager is opened filtered to broadcast media.
        assertEquals(PLTAppConstants.MediaSource.kMediaSource_Broadcast, open.getSerializableExtra("com.elromex.live255.media_source"));

        // Once the upload is done the header (with no new notifications either) goes away.
        runClockUntil("upload done", () -> !uploading.isShown());
        assertEquals(View.GONE, tab.findViewById(R.id.headerViewContainer).getVisibility());
    }

    /** MediaRecorder writes nothing under Robolectric: the audio recordings get the bytes a microphone would give. */
    private static void microphoneWrites(AudioBroadcastActivity audio, int size) throws Exception {
        // Only files ending in "A.mp4" get bytes. listFiles gives null if the root is not a
        // directory, which makes the loop throw.
        for (File f : new File(StorageUtils.getRootDirectory(audio)).listFiles((dir, name) -> name.endsWith("A.mp4"))) {
            try (FileOutputStream out = new FileOutputStream(f)) {
                // Overwrites each recording with size zero bytes.
                out.write(new byte[size]);
            }
        }
    }

    /** Like waitFor, but the clock runs too: the streaming service polls its engine with delayed messages. */
    private static void runClockUntil(String what, Callable<Boolean> condition) {
        waitFor(what, () -> {
            // Every poll moves the clock 50 ms, one engine step, so the upload advances between
            // checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.call();
        });
    }
}
