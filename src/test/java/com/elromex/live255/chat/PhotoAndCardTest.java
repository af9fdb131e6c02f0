/*
 * Sends a photo and a name card through the send view's "more" panel. In each test the
 * conversation opens, an entry in the panel is tapped by its label, and the test plays the started
 * activity's part itself: it writes the camera output, returns a gallery pick or drives the
 * preview and contact screens. The result is then delivered back to the conversation. The checks
 * cover the message the server holds, by its mtype, and the row the conversation ends up showing.
 * A solid blue JPEG lets showsBluePhoto tell a loaded thumbnail from the placeholder.
 */
package com.elromex.live255.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elromex.libbridge.ContactModel;
import com.elromex.live255.R;
import com.elromex.live255.activity.ContactActivity;
import com.elromex.live255.activity.ConversationActivity;
import com.elromex.live255.activity.FullScreenImageActivity;
import com.elromex.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Send a photo from the camera or the gallery, send a name card. */
public class PhotoAndCardTest extends ChatTestCase {

    /**
     * Set before each test; the card test befriends a third account with it.
     */
    private StubServer.Account alice;
    /**
     * The conversation with the friend; every wait and lastHeld read its held messages.
     */
    private int pid;

    /** Alice and Bob are friends with a conversation. */
    @Before
    public void aliceAndBob() {
        alice = StubServer.createUser("Alice", "alice@example.com", "secret1");
        StubServer.Account bob = StubServer.createUser("Bob", "bob@example.com", "secret2");
        StubServer.makeFriends(alice.uid, bob.uid);
        pid = StubServer.sendText(bob.uid, alice.uid, "send me something");
    }

    /** Alice signs in and opens the conversation with Bob from her inbox. */
    private ConversationActivity openConversationWithBob() {
        signInToInbox("alice@example.com", "secret1");
        waitFor("conversation row", () -> inbox().getListAdapter().getCount() == 1);
        return openFromInbox(0);
    }

    /** Taps the entry of the send view's "more" panel that shows this label. */
    private static void tapMoreEntry(ConversationActivity conversation, int labelId) {
        // The label text must be present in the panel, because the search has to find a view
        // before climbing.
        View entry = findByText(conversation.findViewById(R.id.conversationMessageSendView), conversation.getString(labelId));
        // The label view itself is often not clickable, so the loop climbs to the first ancestor
        // that has a click listener.
        while (!entry.hasOnClickListeners()) {
            entry = (View) entry.getParent();
        }
        entry.performClick();
    }

    private static View findByText(View root, String text) {
        // contentEquals compares against any CharSequence, so styled text matches too.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findByText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Creates missing parent directories and fills the image solid blue, so a shown thumbnail can
     * be recognised by colour.
     */
    private static void writeJpeg(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * The server appends in send order, so the last held message is the newest.
     */
    private JSONObject lastHeld() throws Exception {
        JSONArray held = new JSONArray(StubServer.messages(pid));
        return held.getJSONObject(held.length() - 1);
    }

    @Test
    public void photoFromTheCameraIsUploadedAndShownAsAThumbnail() throws Exception {
        ConversationActivity conversation = openConversationWithBob();

        tapMoreEntry(conversation, R.string.conversation_capture_photo);
        ShadowActivity.IntentForResult capture = shadowOf(conversation).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The app names where the camera should write the picture; the test writes the JPEG there
        // itself.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(new File(output.getPath()), 320, 240);
        // The picture is already at the output path, so the result intent carries no data.
        shadowOf(conversation).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());

        // Two held messages: the opening text and the photo.
        waitFor("server holds the photo", () -> new JSONArray(StubServer.messages(pid)).length() == 2);
        JSONObject photo = lastHeld();
        // "p" is the photo mtype; url_r must name media the stub server stored.
        assertEquals("p", photo.getString("mtype"));
        assertNotNull(StubServer.media(photo.getString("url_r")));
        waitFor("thumbnail of the photo shown", () -> showsBluePhoto(messageRow(conversation, messageCount(conversation) - 1)));
    }

    @Test
    public void photoFromTheGalleryIsPreviewedThenSent() throws Exception {
        ConversationActivity conversation = openConversationWithBob();
        // The picked file is handed back as a file Uri in the pick result.
        File picked = new File(conversation.getCacheDir(), "gallery.jpg");
        writeJpeg(picked, 640, 480);

        tapMoreEntry(conversation, R.string.conversation_select_photo);
        ShadowActivity.IntentForResult pick = shadowOf(conversation).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(conversation).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Accepting the pick makes the conversation start the full-screen preview for a result.
        ShadowActivity.IntentForResult preview = shadowOf(conversation).getNextStartedActivityForResult();
        FullScreenImageActivity full = launch(FullScreenImageActivity.class, preview.intent);
        // the preview's send button
        ((com.elromex.live255.widget.ActionBarView) full.findViewById(R.id.fullScreenImageActionBarView)).mRightButton.getChildAt(0).performClick();
        // The preview's result code and intent are handed back to the conversation, as the system
        // would do when the preview closes.
        shadowOf(conversation).receiveResult(preview.intent, shadowOf(full).getResultCode(), shadowOf(full).getResultIntent());

        waitFor("server holds the photo", () -> new JSONArray(StubServer.messages(pid)).length() == 2);
        JSONObject photo = lastHeld();
        assertEquals("p", photo.getString("mtype"));
        assertNotNull(StubServer.media(photo.getString("url_r")));
        waitFor("thumbnail of the photo shown", () -> showsBluePhoto(messageRow(conversation, messageCount(conversation) - 1)));
    }

    @Test
    public void nameCardIsSentAndShownAsACardRow() throws Exception {
        StubServer.Account carol = StubServer.createUser("Carol", "carol@example.com", "secret3");
        StubServer.makeFriends(alice.uid, carol.uid);
        ConversationActivity conversation = openConversationWithBob();

        tapMoreEntry(conversation, R.string.conversation_namecard);
        ShadowActivity.IntentForResult choose = shadowOf(conversation).getNextStartedActivityForResult();
        ContactActivity contacts = launch(ContactActivity.class, choose.intent);
        ListView list = (ListView) contacts.findViewById(R.id.contactListView);
        // rowOf returns -1 until the contact list has loaded the friend.
        waitFor("Carol listed", () -> rowOf(list, "Carol") >= 0);
        int carolRow = rowOf(list, "Carol");
        list.performItemClick(row(list, carolRow), carolRow, carolRow);
        // The contact screen's result is delivered back against the intent that started it.
        shadowOf(conversation).receiveResult(choose.intent, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());

        waitFor("server holds the card", () -> new JSONArray(StubServer.messages(pid)).length() == 2);
        JSONObject card = lastHeld();
        // "n" is the card mtype; its text is a JSON object whose screen_name names the card's
        // person.
        assertEquals("n", card.getString("mtype"));
        assertEquals("Carol", new JSONObject(card.getString("text")).getString("screen_name"));
        // The wait ends when the last row becomes a right-aligned card row.
        waitFor("card row shown", () -> messageRow(conversation, messageCount(conversation) - 1).getId()
                == R.id.conversation_cardmessage_rightalign_id);
        View row = messageRow(conversation, messageCount(conversation) - 1);
        assertEquals("Carol", ((TextView) row.findViewById(R.id.conversationCardTitleTextView)).getText().toString());
    }

    /** A sent photo row whose thumbnail is the (blue) picture, no longer uploading. The centre is
     *  sampled (the corners are rounded off) and must not be the grey-blue placeholder's. */
    private static boolean showsBluePhoto(View row) {
        // Returns false until the last row is a right-aligned photo row with a bitmap, so it can
        // be polled.
        ImageView thumbnail = (ImageView) row.findViewById(R.id.conversationMessageThumbnailImageView);
        if (row.getId() != R.id.conversation_photomessage_rightalign_id || !(thumbnail.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap shown = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        // For a 320x240 bitmap the sample is pixel (160, 120).
        int centre = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // Blue above 200 and red below 50 match the solid blue picture, and the hidden upload
        // indicator shows the upload has finished.
        return Color.blue(centre) > 200 && Color.red(centre) < 50
                && row.findViewById(R.id.conversationUploadIndicator).getVisibility() != View.VISIBLE;
    }

    /**
     * Returns the adapter position of the friend with this screen name, or -1 when none is listed.
     */
    private static int rowOf(ListView list, String screenName) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ContactModel.FriendItem && screenName.equals(((ContactModel.FriendItem) item).getScreenName())) {
                return i;
            }
        }
        return -1;
    }
}
