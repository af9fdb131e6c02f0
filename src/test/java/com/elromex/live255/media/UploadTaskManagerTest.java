/*
 * Drives the pending-upload manager for an audio broadcast whose recording is left uploading.
 * pendingAudioBroadcast records in AudioBroadcastActivity until the server has the broadcast and
 * the engine holds a newer task for its id, then gives the recording 8 MB and stops. Each test
 * opens UploadTaskManagerActivity, resolves the task handle with MediaSteps.taskFor and finds its
 * row with row. One test stops, retries and waits for the upload to leave the list and the engine.
 * The other stops, previews the audio and deletes it through the confirm dialog. Engine-side waits
 * use runClockUntil, because its polling comes due only as the looper clock moves.
 */
package com.elromex.live255.media;

import com.elromex.live255.testing.AppTestCase;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elromex.libbridge.StreamServiceHandler.StreamingTaskInfo;
import com.elromex.live255.R;
import com.elromex.live255.account.StartAndSignInTest;
import com.elromex.live255.activity.AudioBroadcastActivity;
import com.elromex.live255.activity.UploadTaskManagerActivity;
import com.elromex.live255.PLTAppConstants;
import com.elromex.live255.recorder.RecorderUtil;
import com.elromex.live255.service.UploadItem;
import com.elromex.live255.widget.UploadAudioPlayer;
import com.elromex.stubserver.StubServer;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The pending uploads: list, stop, retry, delete, preview. */
public class UploadTaskManagerTest extends AppTestCase {

    /** Posts an audio broadcast whose 8 MB recording is then left uploading; returns the broadcast id. */
    static int pendingAudioBroadcast() throws Exception {
        // as on a first run: no sample recorded yet, so the recording is uploaded as a file
        RecorderUtil.removeSampleFiles(RuntimeEnvironment.getApplication());
        // The user's stored data and the engine's tasks outlive a test, so earlier uploads of the
        // same user may still be queued.
        StubServer.createUser("Alice", "alice@example.com", "secret1");
        StartAndSignInTest.signInToMainTabs("alice@example.com", "secret1");
        final AudioBroadcastActivity audio = launch(AudioBroadcastActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AudioBroadcastActivity.class));
        // The newest handle before recording is used below to reject older tasks that carry the
        // same server id, since server ids restart in every test.
        final int earlier = MediaSteps.newestTask(audio);
        audio.findViewById(R.id.audioBroadcastviewStartRecord).performClick();
        // Exactly one broadcast must exist, which is the one just started; its "_id" is the server
        // id the engine's publish data must come to hold.
        waitFor("audio broadcast on the server", () -> new JSONArray(StubServer.broadcasts()).length() == 1);
        final int id = new JSONArray(StubServer.broadcasts()).getJSONObject(0).getInt("_id");
        // Both conditions are needed: a task with this publish id must exist, and it must be newer
        // than any task from before this recording.
        waitFor("the app holds the server's id", () -> MediaSteps.taskFor(audio, id) != null
                && MediaSteps.taskFor(audio, id).getStreamingTask() > earlier);
        // 8 << 20 is 8,388,608 bytes (8 MiB), which the list later shows as "8.0M". The bytes are
        // written before stopping, because MediaRecorder writes nothing under Robolectric.
        MediaSteps.writeRecordings(audio, "A.mp4", 8 << 20);
        audio.findViewById(R.id.audioBroadcastviewStopRecord).performClick();
        return id;
    }

    static UploadTaskManagerActivity openUploads() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UploadTaskManagerActivity.class);
        // The media-source extra sets which kind of uploads the manager lists; here that is the
        // broadcast kind.
        intent.putExtra("com.elromex.live255.media_source", PLTAppConstants.MediaSource.kMediaSource_Broadcast);
        return launch(UploadTaskManagerActivity.class, intent);
    }

    /** The row showing the upload of this broadcast (earlier tests' uploads of the same user may be listed too). */
    static View row(UploadTaskManagerActivity uploads, int streamingTask) {
        ListView list = uploads.getListView();
        // Measuring and laying out the list turns adapter rows into children, so row can return a
        // view and not null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        // The adapter is scanned by task handle, not by text, because earlier uploads of the same
        // user may look alike. The matching adapter index is turned into a child index by
        // subtracting the first visible position.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((UploadItem) list.getAdapter().getItem(i)).getStreamingTask() == streamingTask) {
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        // Null also stands for a row that has left the list, which the tests below wait for.
        return null;
    }

    @Test
    public void pendingAudioUploadIsStoppedRetriedAndFinishes() throws Exception {
        final int id = pendingAudioBroadcast();
        final UploadTaskManagerActivity uploads = openUploads();
        final int task = MediaSteps.taskFor(uploads, id).getStreamingTask();
        waitFor("the pending upload", () -> row(uploads, task) != null);
        View row = row(uploads, task);
        // The size label shows the 8 << 20 bytes written in pendingAudioBroadcast as "8.0M".
        assertEquals("8.0M", ((TextView) row.findViewById(R.id.un_upload_item_size)).getText().toString());

        // While the upload runs, the status icon is the stop drawable, checked by the resource it
        // was created from.
        assertEquals(R.drawable.upload_cell_stop, shadowOf(((ImageView) row
                .findViewById(R.id.un_upload_item_status)).getDrawable()).getCreatedFromResId());

        // stop: the engine holds the task idle
        row.findViewById(R.id.un_upload_item_status_above_view).performClick();
        // The test takes display state 1 as stopped; after that the icon switches to the start
        // drawable.
        MediaSteps.runClockUntil("stopped", () -> MediaSteps.taskFor(uploads, id).getDisplayState() == 1);
        assertEquals(R.drawable.upload_cell_start, shadowOf(((ImageView) row(uploads, task)
                .findViewById(R.id.un_upload_item_status)).getDrawable()).getCreatedFromResId());

        // retry: it uploads to the end and leaves the list
        row(uploads, task).findViewById(R.id.un_upload_item_status_above_view).performClick();
        // The uploaded-amount text is captured right after the retry tap, so the next wait sees
        // bytes actually moving.
        final String before = ((TextView) row(uploads, task).findViewById(R.id.un_upload_item_have_upload_float)).getText().toString();
        MediaSteps.runClockUntil("more bytes sent", () -> !((TextView) row(uploads, task)
                .findViewById(R.id.un_upload_item_have_upload_float)).getText().toString().equals(before));
        // The row leaves the list only once the upload finishes, and the engine must drop the task
        // too.
        MediaSteps.runClockUntil("upload finished and off the list", () -> row(uploads, task) == null);
        assertFalse(MediaSteps.holds(uploads, task));
    }

    @Test
    public void pendingAudioIsPreviewedThenDeleted() throws Exception {
        final int id = pendingAudioBroadcast();
        final UploadTaskManagerActivity uploads = openUploads();
        final int task = MediaSteps.taskFor(uploads, id).getStreamingTask();
        waitFor("the pending upload", () -> row(uploads, task) != null);
        row(uploads, task).findViewById(R.id.un_upload_item_status_above_view).performClick();
        // The upload is stopped first, so the recording stays pending while it is previewed and
        // then deleted.
        MediaSteps.runClockUntil("stopped", () -> MediaSteps.taskFor(uploads, id).getDisplayState() == 1);

        // Robolectric's MediaPlayer needs media info registered for a data source before it can
        // play it. The task's audio file gets a 2000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MediaSteps.taskFor(uploads, id).getAudioFile()),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Tapping the row adds an UploadAudioPlayer as a window, so it is found among the window
        // manager's views; if several match, the last one wins.
        row(uploads, task).performClick();
        UploadAudioPlayer player = null;
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(uploads.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (v instanceof UploadAudioPlayer) {
                player = (UploadAudioPlayer) v;
            }
        }
        assertNotNull(player);
        final View indicator = player.findViewById(R.id.imageView_playing_indicator);
        // The playing indicator turns visible once playback starts.
        waitFor("playing", () -> indicator.getVisibility() == View.VISIBLE);

        // A long click asks for confirmation, and the positive button deletes the item.
        row(uploads, task).performLongClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row leaves the list at once, but the engine drops the task only as the clock runs.
        waitFor("row gone", () -> row(uploads, task) == null);
        MediaSteps.runClockUntil("task removed", () -> !MediaSteps.holds(uploads, task));
    }
}
