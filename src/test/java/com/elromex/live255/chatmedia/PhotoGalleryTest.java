/*
 * Checks the photo viewer opened from a chat. Bob sends Alice two photos, and the test taps the
 * newest photo row once its thumbnail is in. It expects the gallery to open on the second of two,
 * then saves the shown photo, counting MediaStore images before and after.
 */
package com.elromex.live255.chatmedia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.elromex.live255.R;
import com.elromex.live255.activity.ConversationActivity;
import com.elromex.live255.activity.GalleryViewActivity;
import com.elromex.live255.widget.ActionBarView;
import com.elromex.live255.widget.TouchImageView;
import com.elromex.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

import static com.elromex.live255.chatmedia.ChatScreens.openFromInbox;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Browse a conversation's photos and save one to the gallery. */
public class PhotoGalleryTest extends ChatMediaTestCase {

    /**
     * A one-color 80 by 60 JPEG at quality 90, the same size the publish body declares.
     */
    static byte[] jpeg(int color) {
        Bitmap b = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    static int sendPhoto(int from, int to, int pid, int color) throws Exception {
        // A pid above zero adds the photo to that conversation, while zero starts a new one
        // between the two parties. The test passes 0 for the first photo and gives the returned
        // pid to the second.
        String target = pid > 0 ? "\"pid\":" + pid : "\"party\":[" + from + "," + to + "]";
        return new JSONObject(StubServer.publish(from, "{\"public\":\"p\",\"ptype\":\"i\",\"mtype\":\"p\","
                + "\"width\":80,\"height\":60," + target + "}", jpeg(color))).getInt("pid");
    }

    /** The last laid-out photo row of the conversation. */
    static View lastPhotoRow(ConversationActivity chat) {
        ListView list = (ListView) chat.findViewById(R.id.conversationListView);
        // Each match overwrites the last, so the last laid-out row with a thumbnail wins. The
        // result is null until such a row is laid out.
        View last = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.conversationMessageThumbnailImageView) != null) {
                last = list.getChildAt(i);
            }
        }
        return last;
    }

    static int imagesInGallery() {
        try (android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // A null cursor counts as zero images. try-with-resources closes the cursor and skips
            // a null one.
            return c == null ? 0 : c.getCount();
        }
    }

    @Test
    public void tapAPhotoBrowsesAllPhotosAndSavesTheShownOne() throws Exception {
        StubServer.Account alice = StubServer.createUser("Alice", "alice@example.com", "secret1");
        StubServer.Account bob = StubServer.createUser("Bob", "bob@example.com", "secret2");
        StubServer.makeFriends(alice.uid, bob.uid);
        int pid = sendPhoto(bob.uid, alice.uid, 0, Color.RED);
        sendPhoto(bob.uid, alice.uid, pid, Color.BLUE);
        ConversationActivity chat = openFromInbox("alice@example.com", "secret1", pid);

        // The second photo, once its thumbnail is in: the gallery opens on it.
        final Intent[] gallery = new Intent[1];
        // The tap is repeated on each poll until an activity start is recorded, since the row may
        // be laid out before tapping it opens anything.
        waitFor("gallery", () -> {
            View row = lastPhotoRow(chat);
            if (row != null) {
                row.findViewById(R.id.conversationCustomView).performClick();
                gallery[0] = shadowOf(chat).getNextStartedActivity();
            }
            return gallery[0] != null;
        });
        assertEquals(GalleryViewActivity.class.getName(), gallery[0].getComponent().getClassName());
        GalleryViewActivity photos = ChatScreens.open(GalleryViewActivity.class, gallery[0]);
        ActionBarView bar = (ActionBarView) photos.findViewById(R.id.gallerViewActionBarView);
        // The title shows position and total, so "2 / 2" confirms the gallery opened on the second
        // photo.
        assertEquals("2 / 2", bar.mTitleTextView.getText().toString());
        waitFor("photo shown", () -> {
            // The pager holds more than one TouchImageView. The second one found depth first is
            // taken as the shown photo, and the wait ends once it has a drawable.
            TouchImageView shown = ChatScreens.find(photos.findViewById(R.id.galleryViewPager), TouchImageView.class, 1);
            return shown != null && shown.getDrawable() != null;
        });

        int before = imagesInGallery();
        // Saving must report through the success toast and add exactly one image to the media
        // store.
        ChatScreens.press(bar.mRightButton);
        assertEquals(photos.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, imagesInGallery());
    }
}
