/*
 * Plays received voice and video messages on the device side. mediaMessage publishes a message on
 * the stub server, gives its write URL one segment of the given length and registers the matching
 * stream with the shadow media player. waitRunning advances the main looper 50 ms per poll, which
 * lets the app read durations and finish playback. A shadow proximity sensor, fed near and far
 * readings, drives the audio route, which is checked through AudioManager's mode and speakerphone.
 */
package com.elromex.live255.chatmedia;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.activity.ConversationActivity;
import com.elromex.live255.widget.AudioMessageView;
import com.elromex.live255.widget.VideoPlayerView;
import com.elromex.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import static com.elromex.live255.chatmedia.ChatScreens.field;
import static com.elromex.live255.chatmedia.ChatScreens.openFromInbox;
import static com.elromex.live255.chatmedia.ChatScreens.waitRunning;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Play a voice message (speaker, earpiece at the ear) and a video message. */
public class PlayMessageTest extends ChatMediaTestCase {

    /** Bob sends Alice a message of this media type; its stream then holds `seconds` (the uploader's part). */
    static JSONObject mediaMessage(StubServer.Account from, StubServer.Account to, String mtype, double seconds)
            throws Exception {
        // The publish body carries the media type, orientation 90 and the party of two. The reply
        // gives the pid and the url_w and url_r the stream uses.
        JSONObject message = new JSONObject(StubServer.publish(from.uid, "{\"public\":\"p\",\"ptype\":\"i\",\"mtype\":\""
                + mtype + "\",\"orientation\":90,\"party\":[" + from.uid + "," + to.uid + "]}", null));
        // One segment of 188 zero bytes, declared to last `seconds`, goes to the write URL. This
        // is what the chat later shows as the duration.
        StubServer.addMediaSegment(message.getString("url_w"), new byte[188], seconds, true);
        // What the device's player finds at the stream.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(message.getString("url_r") + ".m3u8"),
                new ShadowMediaPlayer.MediaInfo((int) (seconds * 1000), 200));
        return message;
    }

    static View voiceRow(ConversationActivity chat) {
        return rowWith(chat, R.id.conversationAudioMessageView);
    }

    static String durationShown(View row) {
        AudioMessageView audio = (AudioMessageView) row.findViewById(R.id.conversationAudioMessageView);
        // The label has no id, so it is read through its private field. The tests expect whole
        // seconds followed by a double quote, as in 4".
        return ((android.widget.TextView) field(audio, "mDurationTextView")).getText().toString();
    }

    /** The device's proximity sensor: near below 5 cm. */
    private static Sensor addProximitySensor(SensorManager sensors) {
        // The tests send 0 as a near reading and 5, the full range, as a far one.
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf(sensors).addSensor(proximity);
        return proximity;
    }

    @Test
    public void voiceMessagePlaysAndMovesToTheEarpieceAtTheEar() throws Exception {
        StubServer.Account alice = StubServer.createUser("Alice", "alice@example.com", "secret1");
        StubServer.Account bob = StubServer.createUser("Bob", "bob@example.com", "secret2");
        StubServer.makeFriends(alice.uid, bob.uid);
        int pid = mediaMessage(bob, alice, "a", 4).getInt("pid");
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = addProximitySensor(sensors);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);

        ConversationActivity chat = openFromInbox("alice@example.com", "secret1", pid);
        // The row shows 4" only after the app has read the stream, which needs the clock to run,
        // so waitRunning is used here.
        waitRunning("duration from the stream", () -> voiceRow(chat) != null && "4\"".equals(durationShown(voiceRow(chat))));
        voiceRow(chat).findViewById(R.id.conversationCustomView).performClick();
        waitRunning("playing", () -> ((View) field(voiceRow(chat).findViewById(R.id.conversationAudioMessageView),
                "mPlayingIndicator")).getVisibility() == View.VISIBLE);

        // Near: the mode must switch to in-communication, with the speakerphone off.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {0f}).build());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        // Far again: normal mode, with the speakerphone back on.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {5f}).build());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
    }

    static View playIcon(ConversationActivity chat) {
        // The tests treat this icon as visible while stopped and invisible while playing.
        return field(voiceRow(chat).findViewById(R.id.conversationAudioMessageView), "mPlayImageView");
    }

    @Test
    public void endOfPlaybackOrASecondTapStopsAndGivesTheSoundBackToTheSpeaker() throws Exception {
        StubServer.Account alice = StubServer.createUser("Alice", "alice@example.com", "secret1");
        StubServer.Account bob = StubServer.createUser("Bob", "bob@example.com", "secret2");
        StubServer.makeFriends(alice.uid, bob.uid);
        // With a 2-second message, the end comes after about 2000 ms of device clock plus the 200
        // ms preparation delay, roughly 44 polls of 50 ms.
        int pid = mediaMessage(bob, alice, "a", 2).getInt("pid");
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = addProximitySensor(sensors);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        ConversationActivity chat = openFromInbox("alice@example.com", "secret1", pid);
        waitRunning("voice row", () -> voiceRow(chat) != null);

        // Played to the end while at the ear.
        voiceRow(chat).findViewById(R.id.conversationCustomView).performClick();
        // Playback is taken as started when the play icon is hidden and a sensor listener is
        // registered. That listener must be gone again once playback ends.
        waitRunning("playing", () -> playIcon(chat).getVisibility() == View.INVISIBLE && !shadowOf(sensors).getListeners().isEmpty());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {0f}).build());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        // At the end, the mode returns to normal even though the last reading was near.
        waitRunning("end of playback", () -> playIcon(chat).getVisibility() == View.VISIBLE);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        // Tapped again while playing.
        voiceRow(chat).findViewById(R.id.conversationCustomView).performClick();
        waitRunning("playing again", () -> playIcon(chat).getVisibility() == View.INVISIBLE && !shadowOf(sensors).getListeners().isEmpty());
        voiceRow(chat).findViewById(R.id.conversationCustomView).performClick();
        // This is checked right after the second tap, with no wait, so stopping must happen on the
        // tap itself.
        assertEquals(View.VISIBLE, playIcon(chat).getVisibility());
        // Reached through two private fields: the list's audio message player, then its
        // MediaPlayer.
        MediaPlayer media = field(field(chat.findViewById(R.id.conversationListView), "mAudioMessagePlayer"), "mAudioPlayer");
        assertFalse(media.isPlaying());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void videoMessageShowsItsStreamDurationAndPlays() throws Exception {
        StubServer.Account alice = StubServer.createUser("Alice", "alice@example.com", "secret1");
        StubServer.Account bob = StubServer.createUser("Bob", "bob@example.com", "secret2");
        StubServer.makeFriends(alice.uid, bob.uid);
        JSONObject message = mediaMessage(bob, alice, "v", 6);

        ConversationActivity chat = openFromInbox("alice@example.com", "secret1", message.getInt("pid"));
        // The video row is found by its duration label, which must read 6" once the stream has
        // been read.
        waitRunning("duration from the stream", () -> rowWith(chat, R.id.conversationMessageDuration) != null
                && "6\"".contentEquals(((TextView) rowWith(chat, R.id.conversationMessageDuration)
                        .findViewById(R.id.conversationMessageDuration)).getText()));
        rowWith(chat, R.id.conversationMessageDuration).findViewById(R.id.conversationCustomView).performClick();
        // The video player is read from the activity's private field, not from the row.
        VideoPlayerView player = field(chat, "mVideoPlayerView");
        waitRunning("video playing", player::videoPlayerIsPrepared);
        MediaPlayer media = field(player, "mMediaPlayer");
        // The player must point at the same url_r.m3u8 source that mediaMessage registered with
        // the shadow media player.
        assertEquals(DataSource.toDataSource(message.getString("url_r") + ".m3u8"), shadowOf(media).getDataSource());
        assertTrue(media.isPlaying());
    }
}
