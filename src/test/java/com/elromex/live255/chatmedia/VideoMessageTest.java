/*
 * Tests sending a short video by holding the video button. chatWithCameras registers a back camera
 * as id 0 and a front camera as id 1, creates Alice and Bob as friends on the stub server, opens
 * Alice's chat with Bob and switches the send bar to video. holdToRecord presses the button, feeds
 * camera frames and microphone bytes, waits for the message row and then releases. The first test
 * checks the message Bob sees on the server and the row's final upload state. The second writes no
 * sound and expects the row to be marked failed.
 */
package com.elromex.live255.chatmedia;

import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.elromex.live255.R;
import com.elromex.live255.activity.ConversationActivity;
import com.elromex.live255.recorder.Recorder;
import com.elromex.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.time.Duration;

import static com.elromex.live255.chatmedia.ChatScreens.deviceWrites;
import static com.elromex.live255.chatmedia.ChatScreens.field;
import static com.elromex.live255.chatmedia.ChatScreens.newConversationWith;
import static com.elromex.live255.chatmedia.ChatScreens.sendView;
import static com.elromex.live255.chatmedia.ChatScreens.touch;
import static com.elromex.live255.chatmedia.ChatScreens.waitRunning;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Send a short video: hold with the front camera, publish, upload through the streaming engine. */
public class VideoMessageTest extends ChatMediaTestCase {

    /**
     * The row is found by the duration view, so this stays null until a message row carrying that
     * view has been laid out.
     */
    static View videoRow(ConversationActivity chat) {
        return rowWith(chat, R.id.conversationMessageDuration);
    }

    /** The preview frames a 640x480 NV21 camera delivers, 100 ms apart. */
    static void cameraDelivers(Camera camera, int frames) {
        // Each frame is a zeroed buffer of 640*480*3/2 = 460800 bytes, the NV21 size. The 100 ms
        // of main-looper time after each one paces the frames, so 12 frames cover 1.2 s.
        for (int i = 0; i < frames; i++) {
            shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Signs Alice in with a front and a back camera, opens a chat with Bob and shows the video button. */
    static ConversationActivity chatWithCameras() {
        // The ids matter: the back camera is 0 and the front is 1, so holdToRecord's check that
        // camera 1 opened shows the front one was chosen.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // This 270 is the value the published message must carry back in its orientation field.
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        StubServer.Account alice = StubServer.createUser("Alice", "alice@example.com", "secret1");
        StubServer.Account bob = StubServer.createUser("Bob", "bob@example.com", "secret2");
        StubServer.makeFriends(alice.uid, bob.uid);
        // The two clicks below reach private send-view fields by name; the second switches the
        // press button to video.
        ConversationActivity chat = newConversationWith("alice@example.com", "secret1", bob.uid);
        ((View) field(sendView(chat), "mAnimationButtonVideoAudio")).performClick();
        ((View) field(sendView(chat), "mSwitchButtonVideo")).performClick();
        return chat;
    }

    /** Holds the video button while the camera delivers frames and the microphone writes micBytes. */
    static void holdToRecord(ConversationActivity chat, int micBytes) {
        ImageButton speak = field(sendView(chat), "mSpeakVideoButton");
        touch(speak, MotionEvent.ACTION_DOWN);
        // The preview frame must be visible right on ACTION_DOWN, before any looper time has
        // passed.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.conversationSmallVideoPreviewFrameLayout).getVisibility());
        // The 300 ms of looper time let the handler open its camera before the opened id is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // Frames go to the camera object the handler itself holds, so they reach its preview
        // callback.
        cameraDelivers(field(field(chat, "mVideoMessageHandler"), "mCamera"), 12);
        Recorder recorder = field(field(chat, "mVideoMessageHandler"), "mRecorder");
        // Sound goes into the recorder's audio file; 0 bytes leaves it empty, which is the failing
        // case.
        deviceWrites(recorder.getAudioFileName(), micBytes);
        // The row and a non-empty video file are both checked while the button is still held;
        // release comes only after them.
        waitRunning("video row", () -> videoRow(chat) != null);
        assertTrue(new File(recorder.getVideoFileName()).length() > 0);
        touch(speak, MotionEvent.ACTION_UP);
    }

    @Test
    public void holdWithFrontCameraPublishesShortVideoAndUploadsIt() throws Exception {
        ConversationActivity chat = chatWithCameras();

        holdToRecord(chat, 2048);

        // The message is read from Bob's side: his first conversation and its first message, the
        // one Alice just sent.
        JSONObject conversation = new JSONArray(StubServer.conversations(StubServer.findUser("bob@example.com"))).getJSONObject(0);
        JSONObject message = new JSONArray(StubServer.messages(conversation.getInt("_id"))).getJSONObject(0);
        assertEquals("v", message.getString("mtype"));
        // This matches front.orientation set in chatWithCameras.
        assertEquals(270, message.getInt("orientation"));
        // Once the upload indicator is hidden, the failed marker must also be hidden and the small
        // preview closed.
        waitRunning("upload done", () -> uploadIndicator(videoRow(chat)) == View.INVISIBLE);
        assertEquals(View.INVISIBLE, failedMarker(videoRow(chat)));
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.conversationSmallVideoPreviewFrameLayout).getVisibility());
    }

    @Test
    public void videoWithoutSoundShowsTheRowAsFailed() {
        ConversationActivity chat = chatWithCameras();

        // No microphone bytes, although the camera still delivers its 12 frames.
        holdToRecord(chat, 0);

        waitRunning("failed marker", () -> failedMarker(videoRow(chat)) == View.VISIBLE);
        // A failed row shows its marker with the upload indicator hidden.
        assertEquals(View.INVISIBLE, uploadIndicator(videoRow(chat)));
    }
}
