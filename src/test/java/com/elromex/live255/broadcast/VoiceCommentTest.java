package com.elromex.live255.broadcast;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.elromex.live255.activity.ActivityInTab;
import com.elromex.live255.activity.BroadcastDetailActivity;
import com.elromex.live255.R;
import com.elromex.live255.testing.AppTestCase;
import com.elromex.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Voice comments: hold the speak button on a broadcast's detail screen; the server holds an audio comment. */
public class VoiceCommentTest extends AppTestCase {

    @Test
    public void holdToSpeakPostsAudioComment() throws Exception {
        StubServer.Account alice = StubServer.createUser("Alice", "alice@example.com", "secret1");
        int pid = StubServer.postText(alice.uid, "say something", true);
        BroadcastDetailActivity detail = openDetail("alice@example.com", "secret1");

        holdToSpeak(detail, pid, 4096, 1500);

        JSONObject comment = new JSONArray(StubServer.comments(pid)).getJSONObject(0);
        assertEquals("a", comment.getString("mtype"));
        assertEquals(alice.uid, comment.getInt("uid"));
        // The detail list shows it as a voice row right under the broadcast.
        ListView list = detail.getListView();
        View row = list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.audioView).getVisibility());

        // Closing the screen lets go of its voice player.
        MediaPlayer voice = ReflectionHelpers.getField(ReflectionHelpers.getField(
                ReflectionHelpers.getField(detail, "mAdapter"), "mAudioPlayer"), "player");
        closeActivities();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(voice).getState());
    }

    @Test
    public void tooShortPressShowsWarningAndPostsNothing() throws Exception {
        StubServer.Account alice = StubServer.createUser("Alice", "alice@example.com", "secret1");
        int pid = StubServer.postText(alice.uid, "say something", true);
        BroadcastDetailActivity detail = openDetail("alice@example.com", "secret1");

        View speak = pressToSpeak(detail, 4096);
        waitFor("recording task", () -> !((java.util.List<?>) ReflectionHelpers.getField(
                ReflectionHelpers.getField(detail, "mAudioMessageHandler"), "mAudioMsgList")).isEmpty());
        release(speak, 300);
        View indicator = ReflectionHelpers.getField(detail, "mAudioRecordIndicatorView");
        assertEquals(View.VISIBLE, ((View) ReflectionHelpers.getField(indicator, "mWaringTextView")).getVisibility());

        // A proper recording afterwards is the only comment the server gets (the short one's
        // delayed publish runs first on the same serial AsyncTask queue and is dropped).
        holdToSpeak(detail, pid, 4096, 1500);
        assertEquals(1, new JSONArray(StubServer.comments(pid)).length());
    }

    /** Signs in and opens the detail screen of the first timeline row with its comment button. */
    private static BroadcastDetailActivity openDetail(String identity, String password) {
        ActivityInTab tab = BroadcastTestSupport.openBroadcastTab(identity, password);
        final ListView list = BroadcastTestSupport.list(tab);
        waitFor("timeline", () -> BroadcastTestSupport.rows(list).size() == 1);
        BroadcastTestSupport.rows(list).get(0).findViewById(R.id.commentButton).performClick();
        Intent open = shadowOf(tab).getNextStartedActivity();
        return launch(BroadcastDetailActivity.class, open);
    }

    /** Switches the input to voice and holds the speak button for holdMs while the microphone writes bytes. */
    private static void holdToSpeak(BroadcastDetailActivity detail, int pid, int bytes, long holdMs) throws Exception {
        View speak = pressToSpeak(detail, bytes);
        // While the button is held the comment is published (and its recording streamed live).
        waitFor("audio comment published", () -> new JSONArray(StubServer.comments(pid)).length() == 1);
        release(speak, holdMs);
    }

    /** Switches the input to voice, presses the speak button; the microphone writes bytes. */
    private static View pressToSpeak(BroadcastDetailActivity detail, int bytes) throws Exception {
        View input = detail.findViewById(android.R.id.input);
        ((View) ReflectionHelpers.getField(input, "mAudioInputSwitch")).performClick();
        View speak = ReflectionHelpers.getField(input, "mAudioInputView");
        touch(speak, MotionEvent.ACTION_DOWN);
        Object recorder = ReflectionHelpers.getField(ReflectionHelpers.getField(detail, "mAudioMessageHandler"), "mAudioRecorder");
        try (FileOutputStream microphone = new FileOutputStream((String) ReflectionHelpers.getField(recorder, "mAudioFilename"), true)) {
            microphone.write(new byte[bytes]);
        }
        return speak;
    }

    /** Lets go of the speak button after heldMs; the button is ready again 700 ms later. */
    private static void release(View speak, long heldMs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(heldMs));
        touch(speak, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, 10, 10, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
