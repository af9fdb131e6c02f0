/*
 * Checks posting a picture picked from the gallery on the broadcast tab, using the stub server and
 * the BroadcastTestSupport helpers. The send screen's album button starts a pick; the test answers
 * it with a file URI, which makes the screen start a full-screen preview, and the preview's
 * confirmation result is handed back before sending. The good path then waits for the posted row
 * on the timeline and checks the server's stored broadcast and media. The bad path answers the
 * pick with a file that is not a JPEG and expects a warning toast and no preview.
 */
package com.elromex.live255.broadcast;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.elromex.live255.R;
import com.elromex.live255.activity.ActivityInTab;
import com.elromex.live255.activity.FullScreenImageActivity;
import com.elromex.live255.activity.SendTextAndImageActivity;
import com.elromex.live255.testing.AppTestCase;
import com.elromex.live255.widget.ActionBarView;
import com.elromex.stubserver.StubServer;

import org.json.JSONObject;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Album: a picture picked from the gallery, confirmed full screen, posted and shown on the timeline. */
public class AlbumPictureTest extends AppTestCase {

    @Test
    public void pictureFromAlbumIsConfirmedFullScreenAndShowsOnTimeline() throws Exception {
        StubServer.createUser("Alice", "alice@example.com", "secret1");
        ActivityInTab tab = BroadcastTestSupport.openBroadcastTab("alice@example.com", "secret1");
        final ListView list = BroadcastTestSupport.list(tab);

        SendTextAndImageActivity send = BroadcastTestSupport.openSendScreen(tab, R.id.send_broadcast_picture);
        send.findViewById(R.id.imageButton_select_album).performClick();
        // The pick is started for a result, so it is read from the for-result queue and answered
        // with receiveResult on the same intent.
        ShadowActivity.IntentForResult pick = shadowOf(send).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File chosen = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery/beach.jpg");
        // A real JPEG is written into the cache, so the send screen can decode the chosen file.
        BroadcastTestSupport.writeJpeg(chosen);
        shadowOf(send).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));

        // A decodable picture makes the screen start the full-screen preview for a result.
        ShadowActivity.IntentForResult preview = shadowOf(send).getNextStartedActivityForResult();
        FullScreenImageActivity full = launch(FullScreenImageActivity.class, preview.intent);
        ((ActionBarView) full.findViewById(R.id.fullScreenImageActionBarView)).mRightButton.getChildAt(0).performClick();
        // The first child of the preview's right action-bar button confirms; its result code and
        // intent are handed back to the send screen, as the framework would do.
        shadowOf(send).receiveResult(preview.intent, shadowOf(full).getResultCode(), shadowOf(full).getResultIntent());

        BroadcastTestSupport.tapSend(send);
        // The timeline list is polled until it holds one row.
        waitFor("picture on timeline", () -> BroadcastTestSupport.rows(list).size() == 1);
        JSONObject picture = new JSONArray(StubServer.broadcasts()).getJSONObject(0);
        // The stored broadcast is marked with type p, and its url_r names media the stub server
        // holds.
        assertEquals("p", picture.getString("mtype"));
        assertNotNull(StubServer.media(picture.getString("url_r")));
    }

    @Test
    public void albumPickThatIsNoPictureShowsWarningAndNoPreview() throws Exception {
        StubServer.createUser("Alice", "alice@example.com", "secret1");
        ActivityInTab tab = BroadcastTestSupport.openBroadcastTab("alice@example.com", "secret1");
        SendTextAndImageActivity send = BroadcastTestSupport.openSendScreen(tab, R.id.send_broadcast_picture);
        send.findViewById(R.id.imageButton_select_album).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(send).getNextStartedActivityForResult();
        // Drains every plain start queued before the result, so the later null check sees only
        // what the bad result starts.
        while (shadowOf(send).getNextStartedActivity() != null) {
            // what started before the pick's result
        }
        File notPicture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery/notes.jpg");
        notPicture.getParentFile().mkdirs();
        // Text bytes under a .jpg name give a file that cannot be decoded as a picture.
        Files.write(notPicture.toPath(), "not a jpeg".getBytes("UTF-8"));
        shadowOf(send).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notPicture)));

        // The failed decode shows the memory warning string, and the preview is never started.
        assertEquals(send.getString(R.string.system_memory_warning), ShadowToast.getTextOfLatestToast());
        assertNull("no preview opens", shadowOf(send).getNextStartedActivity());
    }
}
