/*
 * Drives the video capture screen against the stub server with Robolectric shadows standing in for
 * the cameras, preview surface, main-looper clock and device policy. The helpers run in a fixed
 * order. addCameras registers the cameras, and captureIntent builds the screen's launch intent.
 * showPreviewSurface reports the preview surface once the screen is set up. startRecording presses
 * capture, lets the sample clip finish, feeds one camera frame and waits for the server to hold
 * the broadcast. The first test covers the full live flow: privacy choice, flash, camera switch,
 * recording, live comments, stop and upload. The other two cover pausing during sampling and a
 * camera blocked by device policy.
 */
package com.elromex.live255.media;

import com.elromex.live255.testing.AppTestCase;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elromex.live255.PLTAppConstants;
import com.elromex.live255.R;
import com.elromex.live255.account.StartAndSignInTest;
import com.elromex.live255.activity.MediaCaptureActivity;
import com.elromex.live255.model.PLTBroadcast;
import com.elromex.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Record and go live with a video broadcast. */
public class VideoBroadcastTest extends AppTestCase {

    /**
     * Clears earlier camera info first, so each test sees exactly two cameras, back as id 0 and
     * front as id 1; the camera-switch check expects id 1 and depends on this numbering.
     */
    static void addCameras() {
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
    }

    /** The Intent BroadcastFragment sends for "video". */
    static Intent captureIntent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaCaptureActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The extras are keyed by full literal strings, so these keys must match what the capture
        // fragment reads character for character.
        intent.putExtra("com.elromex.live255.fragment.CameraFragment.mediasource",
                PLTAppConstants.MediaSource.kMediaSource_Broadcast);
        PLTBroadcast broadcast = new PLTBroadcast();
        broadcast.setAudience("a");
        intent.putExtra("com.elromex.live255.fragment.CameraFragment.publish.object", broadcast);
        // With this extra set to true the capture screen shows the privacy options dialog, which
        // the tests answer by picking public.
        intent.putExtra("com.elromex.live255.fragment.CameraFragment.show.privacyoptionsdialog", true);
        return intent;
    }

    /** The camera the capture screen opened (the device hands it frames). */
    static ShadowCamera cameraOf(MediaCaptureActivity capture) throws Exception {
        // The camera fragment sits in the preview container, and its camera is read from a private
        // field by reflection.
        Object fragment = capture.getSupportFragmentManager().findFragmentById(R.id.layout_container_preview);
        // getDeclaredField sees only fields declared on the fragment's own class, so moving
        // mCameraDevice to a superclass would throw NoSuchFieldException.
        java.lang.reflect.Field f = fragment.getClass().getDeclaredField("mCameraDevice");
        f.setAccessible(true);
        return shadowOf((Camera) f.get(fragment));
    }

    /** The preview surface comes up, as the window system would report it. */
    static void showPreviewSurface(MediaCaptureActivity capture) {
        SurfaceView preview = (SurfaceView) capture.findViewById(R.id.camera_preview);
        final Surface surface = new Surface(new SurfaceTexture(0));
        // The fake holder is subclassed so that getSurface returns a real Surface instead of
        // nothing for code that asks the holder for it.
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        // Every callback the screen registered on the preview's holder gets surfaceCreated and
        // then surfaceChanged, in the order the window system uses, with a 480 by 640 portrait
        // size.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 640);
        }
    }

    /**
     * Presses capture: without samples the first press records a 3 s sample clip, then the
     * recording starts on the next camera frame. Returns the broadcast the server then holds.
     */
    static JSONObject startRecording(MediaCaptureActivity capture) throws Exception {
        capture.findViewById(R.id.layer_fragment_camera_buttons_portrait)
                .findViewById(R.id.fragment_camera_capture_button).performClick();
        MediaSteps.writeRecordings(capture, "A.mp4", 2000);
        // Four seconds on the main-looper clock outlasts the 3 s sample clip, so sampling ends
        // before the frame arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // 640 * 480 * 3 / 2 = 460800 bytes, the size of one 640x480 frame at 1.5 bytes per pixel
        // as in the camera's NV21 preview format.
        cameraOf(capture).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        // Waits until the stub server holds exactly one broadcast and returns it; a second
        // broadcast already present would stall this wait.
        waitFor("video broadcast on the server", () -> new JSONArray(StubServer.broadcasts()).length() == 1);
        return new JSONArray(StubServer.broadcasts()).getJSONObject(0);
    }

    @Test
    public void publicVideoBroadcastGoesLiveShowsCommentsAndUploads() throws Exception {
        StubServer.createUser("Alice", "alice@example.com", "secret1");
        // Bob's uid is kept so he can publish a live comment on Alice's broadcast later.
        int bob = StubServer.createUser("Bob", "bob@example.com", "secret2").uid;
        StartAndSignInTest.signInToMainTabs("alice@example.com", "secret1");
        addCameras();

        ActivityController<MediaCaptureActivity> started =
                Robolectric.buildActivity(MediaCaptureActivity.class, captureIntent()).setup();
        MediaCaptureActivity back = started.get();
        showPreviewSurface(back);
        // The privacy dialog appears once the preview surface is up, because the intent asked for
        // it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_privacy_option_public).performClick();
        View flash = back.findViewById(R.id.layer_fragment_camera_buttons_portrait)
                .findViewById(R.id.action_bar_camera_controls_flash_button);
        // the stock camera's flash is auto with no torch: a tap turns it off, as the button shows
        flash.performClick();
        // After the tap the button is not activated, which is how it shows the flash turned off.
        assertFalse(flash.isActivated());

        // switching cameras restarts the screen on the front camera
        back.findViewById(R.id.layer_fragment_camera_buttons_portrait)
                .findViewById(R.id.action_bar_camera_controls_switch_camera_button).performClick();
        // Switching cameras finishes this screen and starts a new one from the recorded intent.
        assertTrue(back.isFinishing());
        Intent restart = shadowOf(back).getNextStartedActivity();
        // finish() only marks the activity, so the test drives pause, stop and destroy itself
        // before the replacement is built.
        started.pause().stop().destroy();
        ActivityController<MediaCaptureActivity> restarted = build(MediaCaptureActivity.class, restart).setup();
        final MediaCaptureActivity capture = restarted.get();
        // Id 1 is the front camera as registered by addCameras.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The restarted screen has a new preview view, so its surface must be reported again.
        showPreviewSurface(capture);
        View layout = capture.findViewById(R.id.layer_fragment_camera_buttons_portrait);
        ((EditText) layout.findViewById(R.id.media_title_input)).setText("Harbour at dusk");

        JSONObject posted = startRecording(capture);
        final int id = posted.getInt("_id");
        assertEquals("v", posted.getString("mtype"));
        // The server stores the chosen audience as "a" under the public key.
        assertEquals("a", posted.optString("public"));
        assertEquals("Harbour at dusk", posted.optString("title"));
        final TextView playUrl = (TextView) layout.findViewById(R.id.label_play_url);
        waitFor("play url", () -> playUrl.getText().toString().equals("http://bc.livehost.example/" + id));

        // live comments
        StubServer.publish(bob, "{\"pid\":" + id + ",\"ptype\":\"b\",\"mtype\":\"t\",\"text\":\"Great view\"}", null);
        final View commentButton = layout.findViewById(R.id.fragment_camera_comment_button);
        // Ten seconds on the clock lets the screen's scheduled work pick up Bob's published
        // comment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The comment button is activated once an unread comment has arrived.
        waitFor("new comment marked", commentButton::isActivated);
        commentButton.performClick();
        final Dialog feedback = ShadowDialog.getLatestDialog();
        assertTrue(feedback.isShowing());
        final ListView comments = (ListView) feedback.findViewById(R.id.realtime_feedback_broadcastSimpleDetailListView);
        // The dialog's list is never laid out on its own, so each poll measures it and lays it out
        // at 480 by 1600 so it creates rows whose texts can be read.
        waitFor("Bob's comment", () -> {
            comments.measure(0, 0);
            comments.layout(0, 0, 480, 1600);
            return NotificationTest.texts(comments).contains("Great view");
        });
        feedback.dismiss();

        // stop: the recording is sent to the end
        final int task = MediaSteps.taskFor(capture, id).getStreamingTask();
        // More recording output is written so that stopping has data to upload.
        MediaSteps.writeRecordings(capture, "A.mp4", 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Pressing capture again stops the recording; the title input reappears, as the next line
        // checks.
        layout.findViewById(R.id.fragment_camera_capture_button).performClick();
        assertEquals(View.VISIBLE, layout.findViewById(R.id.layout_media_title_input).getVisibility());
        // Cancel at once (the upload's events so far shown): the screen closes before the capture
        // button's re-enable is due
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel is pressed before the clock moves on, so the screen closes before the capture
        // button's re-enable is due.
        layout.findViewById(R.id.fragment_camera_cancel_button).performClick();
        // The player is captured before teardown so its state can be checked after destroy.
        MediaPlayer voice = ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(
                comments, "mAdapter"), "mAudioPlayer"), "player");
        restarted.pause().stop().destroy();
        // the closed screen's comment list let go of its voice player
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(voice).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The upload continues after the screen is gone; the clock runs until the capture's
        // streaming task is no longer held.
        MediaSteps.runClockUntil("upload finished", () -> !MediaSteps.holds(capture, task));
    }

    /** Leaving the screen while the first press records its sample leaves capture usable on return. */
    @Test
    public void pauseWhileSamplingLeavesCaptureUsable() {
        StubServer.createUser("Alice", "alice@example.com", "secret1");
        StartAndSignInTest.signInToMainTabs("alice@example.com", "secret1");
        addCameras();
        ActivityController<MediaCaptureActivity> started =
                Robolectric.buildActivity(MediaCaptureActivity.class, captureIntent()).setup();
        MediaCaptureActivity capture = started.get();
        showPreviewSurface(capture);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_privacy_option_public).performClick();
        View button = capture.findViewById(R.id.layer_fragment_camera_buttons_portrait)
                .findViewById(R.id.fragment_camera_capture_button);
        // With no samples yet this press starts the sample clip and shows the sampling dialog.
        button.performClick();
        Dialog sampling = ShadowDialog.getLatestDialog();
        assertTrue(sampling.isShowing());

        // Pausing and resuming mid-sample is the case under test; the clip's time then runs out on
        // the clock.
        started.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // After the 3 s sample period is covered, the dialog must be gone and the capture button
        // enabled again.
        assertFalse(sampling.isShowing());
        assertTrue(button.isEnabled());
    }

    @Test
    public void disabledCameraSaysSoAndCloses() {
        StubServer.createUser("Alice", "alice@example.com", "secret1");
        StartAndSignInTest.signInToMainTabs("alice@example.com", "secret1");
        addCameras();
        DevicePolicyManager policy = (DevicePolicyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(RuntimeEnvironment.getApplication(), "com.example.Admin");
        // The component is made an active admin first, since setCameraDisabled needs an active
        // admin.
        shadowOf(policy).setActiveAdmin(admin);
        policy.setCameraDisabled(admin, true);

        MediaCaptureActivity capture = launch(MediaCaptureActivity.class, captureIntent());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // With the camera disabled by policy, the screen shows the cannot_connect_camera message
        // instead of a preview.
        assertEquals(capture.getString(R.string.cannot_connect_camera), shadowOf(error).getMessage().toString());
        error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idling the main looper lets the work queued by the neutral button run, after which the
        // screen is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(capture.isFinishing());
    }
}
