/*
 * Records a private audio broadcast and checks it both on the stub server and in the app's media
 * tasks. The test signs Alice in, picks private and starts recording, then waits for the server to
 * hold one audio broadcast. It also waits for the app to tie that broadcast's id to a streaming
 * task newer than any that existed before. Stopping after fake recordings are written finishes the
 * screen, and the clock is run until the upload task is released.
 */
package com.elromex.live255.media;

import com.elromex.live255.testing.AppTestCase;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.account.StartAndSignInTest;
import com.elromex.live255.activity.AudioBroadcastActivity;
import com.elromex.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Post an audio broadcast. */
public class AudioBroadcastTest extends AppTestCase {

    @Test
    public void recordedAudioIsPostedPrivatelyAndUploaded() throws Exception {
        StubServer.createUser("Alice", "alice@example.com", "secret1");
        StartAndSignInTest.signInToMainTabs("alice@example.com", "secret1");
        final AudioBroadcastActivity audio = launch(AudioBroadcastActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AudioBroadcastActivity.class));

        // Private is chosen before recording starts. The later visibility checks show the private
        // panel and hide the public one.
        audio.findViewById(R.id.audioBroadcastPrivateButton).performClick();
        // The newest task id is taken before recording starts, so the wait below can tell the new
        // task apart from any older one.
        final int earlier = MediaSteps.newestTask(audio);
        audio.findViewById(R.id.audioBroadcastviewStartRecord).performClick();
        waitFor("recording", () -> audio.findViewById(R.id.audioBroadcastviewStopRecordFrameLayout)
                .getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, audio.findViewById(R.id.audioBroadcastviewPrivateFrameLayout).getVisibility());
        assertEquals(View.GONE, audio.findViewById(R.id.audioBroadcastviewPublicFrameLayout).getVisibility());
        waitFor("audio broadcast on the server", () -> new JSONArray(StubServer.broadcasts()).length() == 1);
        JSONObject posted = new JSONArray(StubServer.broadcasts()).getJSONObject(0);
        assertEquals("a", posted.getString("mtype"));
        assertEquals("p", posted.optString("public"));
        final int id = posted.getInt("_id");
        // The server's _id has to map to a task whose streaming task is newer than the one
        // recorded earlier.
        waitFor("the app holds the server's id", () -> MediaSteps.taskFor(audio, id) != null
                && MediaSteps.taskFor(audio, id).getStreamingTask() > earlier);
        // Any duration other than "00:00" shows that the recording timer has started.
        assertNotEquals("00:00", ((TextView) audio.findViewById(R.id.audioBroadcastRecordDuration)).getText().toString());

        // The task is kept here, because the audio screen finishes before the upload wait.
        final int task = MediaSteps.taskFor(audio, id).getStreamingTask();
        MediaSteps.writeRecordings(audio, "A.mp4", 3000);
        audio.findViewById(R.id.audioBroadcastviewStopRecord).performClick();
        // Stopping finishes the screen at once, while the upload goes on after it closes.
        assertTrue(audio.isFinishing());
        MediaSteps.runClockUntil("upload finished", () -> !MediaSteps.holds(audio, task));
    }
}
