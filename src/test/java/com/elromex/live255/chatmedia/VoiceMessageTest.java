/*
 * Tests sending a voice message by holding the speak button. holdToRecord opens the media buttons,
 * presses the audio button, writes bytes into the recorder's file, holds for a set time, waits for
 * the message row and then releases. The first test publishes a real recording, adds a 3-second
 * segment to the server stream and expects the row to end uploaded with its duration shown. The
 * second records nothing and expects the row to be marked failed.
 */
package com.elromex.live255.chatmedia;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.activity.ConversationActivity;
import com.elromex.live255.widget.AudioMessageView;
import com.elromex.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;

import static com.elromex.live255.chatmedia.ChatScreens.deviceWrites;
import static com.elromex.live255.chatmedia.ChatScreens.field;
import static com.elromex.live255.chatmedia.ChatScreens.newConversationWith;
import static com.elromex.live255.chatmedia.ChatScreens.sendView;
import static com.elromex.live255.chatmedia.ChatScreens.touch;
import static com.elromex.live255.chatmedia.ChatScreens.waitRunning;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Send a voice message: hold to record, publish, upload through the streaming engine. */
public class VoiceMessageTest extends ChatMediaTestCase {

    /** The row of the (only) voice message in the conversation list, once it is laid out. */
    static View voiceRow(ConversationActivity chat) {
        // Null until a row carrying an audio message view has been laid out.
        return rowWith(chat, R.id.conversationAudioMessageView);
    }

    /**
     * Reads AudioMessageView's private duration text; for a 3-second stream this is 3 followed by
     * a double quote.
     */
    static String durationShown(View row) {
        AudioMessageView audio = (AudioMessageView) row.findViewById(R.id.conversationAudioMessageView);
        return ((TextView) field(audio, "mDurationTextView")).getText().toString();
    }

    /** Holds the speak button for holdMs (the device writing `bytes` into the recording), waits for the row. */
    static View holdToRecord(ConversationActivity chat, int bytes, long holdMs) {
        ((View) field(sendView(chat), "mAnimationButtonVideoAudio")).performClick();
        // The audio speak button is used only after the toggle click above has shown the media
        // buttons.
        ImageButton speak = field(sendView(chat), "mSpeakAudioButton");
        touch(speak, MotionEvent.ACTION_DOWN);
        // The file name is read from the recorder through three private fields after the press,
        // and the bytes are written to that file.
        String recording = field(field(field(chat, "mAudioMessageHandler"), "mAudioRecorder"), "mAudioFilename");
        deviceWrites(recording, bytes);
        // This looper time is the length of the hold; both tests use 1500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        // The row must appear before the button is released.
        waitFor("voice row", () -> voiceRow(chat) != null);
        touch(speak, MotionEvent.ACTION_UP);
        // The 700 ms after release let posted work run before the row is looked up again for the
        // caller.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        return voiceRow(chat);
    }

    @Test
    public void holdToRecordPublishesVoiceMessageThenRowShowsUploadedAndDuration() throws Exception {
        StubServer.Account alice = StubServer.createUser("Alice", "alice@example.com", "secret1");
        StubServer.Account bob = StubServer.createUser("Bob", "bob@example.com", "secret2");
        StubServer.makeFriends(alice.uid, bob.uid);
        ConversationActivity chat = newConversationWith("alice@example.com", "secret1", bob.uid);

        View row = holdToRecord(chat, 4096, 1500);

        // Read from Bob's side: his first conversation and its first message.
        JSONObject conversation = new JSONArray(StubServer.conversations(bob.uid)).getJSONObject(0);
        JSONObject message = new JSONArray(StubServer.messages(conversation.getInt("_id"))).getJSONObject(0);
        // "a" marks an audio message; its url_w field names the stream the segment below is added
        // to.
        assertEquals("a", message.getString("mtype"));
        // The server's stream gets 3 s of sound (the real engine's part), then the upload ends.
        StubServer.addMediaSegment(message.getString("url_w"), new byte[188], 3.0, true);
        waitRunning("upload done", () -> uploadIndicator(voiceRow(chat)) == View.INVISIBLE);
        // The 3.0 s given to addMediaSegment must show as 3 followed by a double quote.
        waitRunning("duration", () -> "3\"".equals(durationShown(voiceRow(chat))));
        assertEquals(View.INVISIBLE, failedMarker(voiceRow(chat)));
    }

    @Test
    public void recordingWithNothingInItShowsTheRowAsFailed() {
        StubServer.Account alice = StubServer.createUser("Alice", "alice@example.com", "secret1");
        StubServer.Account bob = StubServer.createUser("Bob", "bob@example.com", "secret2");
        StubServer.makeFriends(alice.uid, bob.uid);
        ConversationActivity chat = newConversationWith("alice@example.com", "secret1", bob.uid);

        // Zero bytes of sound, held just as long as in the passing test.
        holdToRecord(chat, 0, 1500);

        waitRunning("failed marker", () -> failedMarker(voiceRow(chat)) == View.VISIBLE);
        // A failed row keeps the upload indicator hidden.
        assertEquals(View.INVISIBLE, uploadIndicator(voiceRow(chat)));
    }
}
