/*
 * Posts broadcasts through the broadcast tab's function menu and checks both the timeline rows and
 * the record the server stores. The first test sends a friends-only text, then a camera picture,
 * answering the camera intent itself by writing a JPEG to the path the app asked for and handing
 * back RESULT_OK. The second test checks that an item tapped while the menu is closing still
 * starts its screen.
 */
package com.elromex.live255.broadcast;

import com.elromex.live255.testing.AppTestCase;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import com.elromex.live255.R;
import com.elromex.live255.activity.ActivityInTab;
import com.elromex.live255.activity.SendTextAndImageActivity;
import com.elromex.live255.widget.BroadcastFuncMenuView;
import com.elromex.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Post a text or a picture broadcast from the broadcast tab's menu and see it on the timeline. */
public class PostBroadcastTest extends AppTestCase {

    @Test
    public void postFriendsOnlyTextAndPublicCameraPictureShowOnTimeline() throws Exception {
        StubServer.createUser("Alice", "alice@example.com", "secret1");
        ActivityInTab tab = BroadcastTestSupport.openBroadcastTab("alice@example.com", "secret1");
        final ListView list = BroadcastTestSupport.list(tab);

        // Text, friends only.
        SendTextAndImageActivity send = BroadcastTestSupport.openSendScreen(tab, R.id.send_broadcast_text);
        ((EditText) send.findViewById(R.id.text_view)).setText("hello friends");
        // The visibility button opens the choices; the friends-only one is then picked.
        send.findViewById(R.id.func_visible_button).performClick();
        send.findViewById(R.id.imageButton_only_friend).performClick();
        BroadcastTestSupport.tapSend(send);
        waitFor("text on timeline", () -> BroadcastTestSupport.texts(list).contains("hello friends"));
        JSONObject text = new JSONArray(StubServer.broadcasts()).getJSONObject(0);
        assertEquals("t", text.getString("mtype"));
        // The server records the friends-only choice as public "p".
        assertEquals("p", text.getString("public"));

        // Picture from the camera, public (the default).
        send = BroadcastTestSupport.openSendScreen(tab, R.id.send_broadcast_picture);
        send.findViewById(R.id.imageButton_take_camera).performClick();
        // The picture screen asks for a camera result; Robolectric records the intent instead of
        // starting a camera.
        Intent capture = shadowOf(send).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Fills the output path the app gave the camera with a 320x240 blue JPEG, standing in for
        // the photo.
        BroadcastTestSupport.writeJpeg(new File(output.getPath()));
        // Returns RESULT_OK as the camera would, so the screen picks up the file at that path.
        shadowOf(send).receiveResult(capture, Activity.RESULT_OK, new Intent());
        BroadcastTestSupport.tapSend(send);
        waitFor("picture on timeline", () -> BroadcastTestSupport.texts(list).size() == 2);
        // Index 0 is now the picture, the newer of the two broadcasts.
        JSONObject picture = new JSONArray(StubServer.broadcasts()).getJSONObject(0);
        assertEquals("p", picture.getString("mtype"));
        assertEquals("a", picture.getString("public"));
        // The uploaded image is looked up on the stub server by the broadcast's url_r.
        assertNotNull(StubServer.media(picture.getString("url_r")));
    }

    /** A tap outside the menu closes it 200 ms later; an item tapped before that still opens its screen. */
    @Test
    public void itemTappedWhileTheMenuClosesOpensItsScreen() {
        StubServer.createUser("Alice", "alice@example.com", "secret1");
        ActivityInTab tab = BroadcastTestSupport.openBroadcastTab("alice@example.com", "secret1");
        BroadcastFuncMenuView menu = BroadcastTestSupport.openFuncMenu(tab);
        // A click on the menu window itself is the tap outside its items that starts the delayed
        // close.
        menu.performClick();
        menu.findViewById(R.id.send_broadcast_text).performClick();
        // Running the clock 200 ms lets the close go through before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNotNull(shadowOf(tab).getNextStartedActivityForResult());
    }
}
