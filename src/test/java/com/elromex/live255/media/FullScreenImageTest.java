/*
 * Tests that a picture broadcast opens full screen and can be saved to the gallery, and that a
 * picture the stub server cannot serve ends in a failure toast. Each test seeds StubServer, signs
 * Alice in through StartAndSignInTest, then launches FullScreenImageActivity with the Intent that
 * pictureIntent builds. Loading is judged by the ImageView gaining a drawable and the progress bar
 * being gone, and the outcome by the latest toast text.
 */
package com.elromex.live255.media;

import com.elromex.live255.testing.AppTestCase;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.elromex.live255.R;
import com.elromex.live255.account.StartAndSignInTest;
import com.elromex.live255.activity.FullScreenImageActivity;
import com.elromex.live255.widget.ActionBarView;
import com.elromex.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;

/** A broadcast picture full screen, and saving it to the gallery. */
public class FullScreenImageTest extends AppTestCase {

    /**
     * Builds real JPEG bytes of the given size in memory, so the stub server has an image it can
     * store and later serve. The bitmap is filled with a single color and compressed at quality
     * 90.
     */
    static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The Intent BroadcastAdapter sends when a picture broadcast's image is tapped. */
    static Intent pictureIntent(String url, int broadcastId) {
        // The extras mark the image as a broadcast picture and carry the broadcast id twice: as a
        // String for the cache key and as an int for the pid.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullScreenImageActivity.class);
        intent.putExtra("com.elromex.live255.activity.EXTRA_FullScreenImageType", FullScreenImageActivity.ImageType.ImageType_Broadcast);
        intent.putExtra("com.elromex.live255.activity.EXTRA_FullScreenImageUrl", url);
        intent.putExtra("com.elromex.live255.activity.EXTRA_FullScreenCacheKey", String.valueOf(broadcastId));
        intent.putExtra("com.elromex.live255.activity.EXTRA_FullScreenImagePid", broadcastId);
        return intent;
    }

    @Test
    public void broadcastPictureIsShownFullScreenAndSaved() throws Exception {
        // Bob publishes the picture; "url_r" and "_id" are read back from the publish reply below.
        int bob = StubServer.createUser("Bob", "bob@example.com", "secret2").uid;
        JSONObject posted = new JSONObject(StubServer.publish(bob,
                "{\"public\":\"a\",\"ptype\":\"b\",\"mtype\":\"p\",\"text\":\"sunset\"}", jpeg(64, 48)));
        // Only Alice signs in, so the picture is viewed by a user other than its author.
        StubServer.createUser("Alice", "alice@example.com", "secret1");
        StartAndSignInTest.signInToMainTabs("alice@example.com", "secret1");

        final FullScreenImageActivity full = launch(FullScreenImageActivity.class,
                pictureIntent(posted.getString("url_r"), posted.getInt("_id")));
        // A drawable on the ImageView shows the download finished and was decoded.
        waitFor("picture", () -> ((ImageView) full.findViewById(R.id.fullScreenImageView)).getDrawable() != null);
        assertEquals(View.GONE, full.findViewById(R.id.fullScreenLoadingVideoProgressBar).getVisibility());

        // The action bar's right button is tapped through its inner Button, which holds the click
        // listener.
        MediaSteps.tap(((ActionBarView) full.findViewById(R.id.fullScreenImageActionBarView)).mRightButton);
        assertEquals(full.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pictureThatCannotBeLoadedSaysSo() {
        StubServer.createUser("Alice", "alice@example.com", "secret1");
        StartAndSignInTest.signInToMainTabs("alice@example.com", "secret1");

        final FullScreenImageActivity full = launch(FullScreenImageActivity.class,
                pictureIntent("https://app.livehost.example/media/m999999.jpg", 999999));
        // Waits for any toast, then checks that it is the load-failure text and not some other
        // message.
        waitFor("failure toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(full.getString(R.string.loading_image_failure), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, full.findViewById(R.id.fullScreenLoadingVideoProgressBar).getVisibility());
    }
}
