/*
 * Drives the broadcast timeline and detail screens against the stub server and judges each action
 * by what the server stores, not only by what the screen shows. Each test seeds accounts and posts
 * through StubServer, signs in through BroadcastTestSupport, waits for the timeline rows, then
 * clicks row buttons, context menu items or dialog buttons and polls with waitFor until the
 * server's comments or broadcasts change. Two helpers stand in for what the test cannot do through
 * the app: a menu item that carries a list position, and a direct HTTP delete by the broadcast's
 * owner.
 */
package com.elromex.live255.broadcast;

import com.elromex.live255.testing.AppTestCase;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.elromex.live255.R;
import com.elromex.live255.activity.ActivityInTab;
import com.elromex.live255.activity.BroadcastDetailActivity;
import com.elromex.stubserver.StubServer;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Comment, copy, delete a comment; like; delete an own broadcast. */
public class CommentLikeDeleteTest extends AppTestCase {

    @Test
    public void commentThenCopyAndDeleteIt() throws Exception {
        StubServer.Account alice = StubServer.createUser("Alice", "alice@example.com", "secret1");
        int pid = StubServer.postText(alice.uid, "my post", true);
        ActivityInTab tab = BroadcastTestSupport.openBroadcastTab("alice@example.com", "secret1");
        final ListView list = BroadcastTestSupport.list(tab);
        // The timeline loads asynchronously, so the row count is polled; rows() leaves out headers
        // and footers, so 1 means exactly Alice's single post.
        waitFor("timeline", () -> BroadcastTestSupport.rows(list).size() == 1);

        BroadcastTestSupport.rows(list).get(0).findViewById(R.id.commentButton).performClick();
        // Robolectric only records the started activity, so the test takes the recorded intent and
        // launches the detail screen itself.
        Intent open = shadowOf(tab).getNextStartedActivity();
        final BroadcastDetailActivity detail = launch(BroadcastDetailActivity.class, open);
        // The code treats the input's first child as a group whose child 1 is the text field and
        // child 2 the send control.
        ViewGroup input = (ViewGroup) ((ViewGroup) detail.findViewById(android.R.id.input)).getChildAt(0);
        ((EditText) input.getChildAt(1)).setText("nice one");
        input.getChildAt(2).performClick();
        waitFor("comment stored", () -> new JSONArray(StubServer.comments(pid)).length() == 1);
        assertEquals("nice one", new JSONArray(StubServer.comments(pid)).getJSONObject(0).getString("text"));

        // The comment is the adapter's item 1 (after the subject): list position headers + 1.
        int position = detail.getListView().getHeaderViewsCount() + 1;
        // Calls the handler directly instead of long-pressing; the item carries the list position,
        // so the activity resolves it to the comment.
        detail.onContextItemSelected(menuItem(R.id.copy, position));
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("nice one", clipboard.getText().toString());

        detail.onContextItemSelected(menuItem(R.id.delete, position));
        // Delete only asks for confirmation; until the positive button is clicked no request goes
        // out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("comment deleted", () -> new JSONArray(StubServer.comments(pid)).length() == 0);
    }

    @Test
    public void likeShowsCountAndLikeOnDeletedBroadcastShowsMessage() throws Exception {
        StubServer.Account alice = StubServer.createUser("Alice", "alice@example.com", "secret1");
        StubServer.Account bob = StubServer.createUser("Bob", "bob@example.com", "secret2");
        StubServer.makeFriends(alice.uid, bob.uid);
        int kept = StubServer.postText(bob.uid, "kept", false);
        // Posted after "kept", so with the newest first "gone" is row 0 and "kept" row 1.
        int gone = StubServer.postText(bob.uid, "gone", false);
        ActivityInTab tab = BroadcastTestSupport.openBroadcastTab("alice@example.com", "secret1");
        final ListView list = BroadcastTestSupport.list(tab);
        waitFor("timeline", () -> BroadcastTestSupport.rows(list).size() == 2);

        Button like = (Button) BroadcastTestSupport.rows(list).get(1).findViewById(R.id.likeButton);
        like.performClick();
        // Checked before the server answers: the count on the button changes as soon as it is
        // tapped.
        assertEquals("1", like.getText().toString());
        waitFor("like stored", () -> new JSONArray(StubServer.comments(kept)).length() == 1);
        // A like is stored as a comment on the broadcast with mtype "l".
        assertEquals("l", new JSONArray(StubServer.comments(kept)).getJSONObject(0).getString("mtype"));

        // Deleted behind the app's back, so the loaded list still shows the row for "gone".
        deleteAsOwner(bob.uid, gone);
        final Button likeGone = (Button) BroadcastTestSupport.rows(list).get(0).findViewById(R.id.likeButton);
        likeGone.performClick();
        waitFor("toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals("this broadcast has been deleted", ShadowToast.getTextOfLatestToast());
        // After the server refuses the like, the count stays at "0".
        assertEquals("0", likeGone.getText().toString());
    }

    @Test
    public void deleteOwnBroadcast() throws Exception {
        StubServer.Account alice = StubServer.createUser("Alice", "alice@example.com", "secret1");
        StubServer.postText(alice.uid, "to remove", true);
        ActivityInTab tab = BroadcastTestSupport.openBroadcastTab("alice@example.com", "secret1");
        final ListView list = BroadcastTestSupport.list(tab);
        waitFor("timeline", () -> BroadcastTestSupport.rows(list).size() == 1);

        View remove = BroadcastTestSupport.rows(list).get(0).findViewById(R.id.removeButton);
        // The remove button is shown on Alice's row because she owns the broadcast.
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("removed", () -> BroadcastTestSupport.rows(list).isEmpty());
        // Besides the row leaving the list, the server must hold no broadcasts at all.
        assertEquals(0, new JSONArray(StubServer.broadcasts()).length());
    }

    /** The context menu item as the list's long press hands it over (position = list position). */
    private static RoboMenuItem menuItem(int id, final int position) {
        // Supplies an AdapterContextMenuInfo, the type a ListView's long press gives, with no
        // target view and id 0, so only the position carries meaning.
        return new RoboMenuItem(id) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
    }

    /** The owner deletes the broadcast from another device (DELETE /api/bc/broadcast). */
    private static void deleteAsOwner(int uid, int pid) throws Exception {
        // Goes straight to the broadcast endpoint over HTTP, bypassing the app, so the app's own
        // list is not refreshed.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                "https://app.service.example/api/bc/broadcast?pid=" + pid).openConnection();
        c.setRequestMethod("DELETE");
        // The owner's access token comes from StubServer and is sent as the X-Access-Token header.
        c.setRequestProperty("X-Access-Token", StubServer.newToken(uid));
        // Reading the response code sends the request; a status other than 200 fails the test
        // here.
        assertEquals(200, c.getResponseCode());
    }
}
