/*
 * Forwards a timeline broadcast into an existing conversation. The test creates the conversation
 * and a broadcast on the stub server, signs in, switches to the broadcast tab and taps the share
 * button on the only timeline row. It then chooses forward, picks the target conversation in
 * SimpleInboxActivity, and launches the conversation from the picker's intent. Last it confirms
 * the dialog shown there. It checks the copy the server holds and the new row shown in the
 * conversation.
 */
package com.elromex.live255.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.elromex.live255.R;
import com.elromex.live255.activity.ActivityInTab;
import com.elromex.live255.activity.ConversationActivity;
import com.elromex.live255.activity.SimpleInboxActivity;
import com.elromex.live255.fragment.BroadcastFragment;
import com.elromex.live255.model.PLTConversation;
import com.elromex.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Forward a broadcast from the timeline into a conversation. */
public class ForwardBroadcastTest extends ChatTestCase {

    @Test
    public void forwardABroadcastToAConversation() throws Exception {
        StubServer.Account alice = StubServer.createUser("Alice", "alice@example.com", "secret1");
        StubServer.Account bob = StubServer.createUser("Bob", "bob@example.com", "secret2");
        StubServer.makeFriends(alice.uid, bob.uid);
        // pid is the receiving conversation; after the forward it holds "hi" followed by the
        // forwarded text.
        int pid = StubServer.sendText(bob.uid, alice.uid, "hi");
        StubServer.postText(bob.uid, "look at this", true);
        signInToInbox("alice@example.com", "secret1");
        waitFor("conversation row", () -> inbox().getListAdapter().getCount() == 1);

        // Tab index 2 must be the broadcast tab, since the fragment below is cast to
        // BroadcastFragment.
        tabs.getTabHost().setCurrentTab(2);
        ActivityInTab broadcastTab = (ActivityInTab) tabs.getCurrentActivity();
        ListView timeline = ((BroadcastFragment) broadcastTab.getSupportFragmentManager()
                .findFragmentById(R.id.layout_container_main)).getListView();
        // Data rows are counted by taking header and footer views off the adapter count.
        waitFor("broadcast row", () -> timeline.getAdapter().getCount() - timeline.getHeaderViewsCount()
                - timeline.getFooterViewsCount() == 1);
        // The first data row sits right after the header views.
        row(timeline, timeline.getHeaderViewsCount()).findViewById(R.id.shareButton).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Forward has to be the first menu entry, because the next step clicks it by index.
        assertEquals(broadcastTab.getString(R.string.message_forward), menu.getListView().getAdapter().getItem(0));
        shadowOf(menu).clickOnItem(0);

        SimpleInboxActivity picker = launch(SimpleInboxActivity.class, shadowOf(broadcastTab).getNextStartedActivity());
        ListView targets = (ListView) picker.findViewById(R.id.simpleInboxListView);
        for (int i = 0; i < targets.getAdapter().getCount(); i++) {
            Object item = targets.getAdapter().getItem(i);
            // Only conversation items whose id is pid get clicked; any other item type in the list
            // is skipped.
            if (item instanceof PLTConversation && ((PLTConversation) item).getObjectId() == pid) {
                targets.performItemClick(row(targets, i), i, i);
            }
        }
        // The confirmation dialog appears once the conversation opens with the forwarded content;
        // its positive button sends it.
        ConversationActivity conversation = launch(ConversationActivity.class, shadowOf(picker).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("forwarded broadcast", () -> new JSONArray(StubServer.messages(pid)).length() == 2);
        JSONObject held = new JSONArray(StubServer.messages(pid)).getJSONObject(1);
        assertEquals("look at this", held.getString("text"));
        // The held copy is sent by the forwarding account, not by the broadcast's author.
        assertEquals(alice.uid, held.getInt("uid"));
        // Two rows: the earlier "hi" and the forwarded broadcast.
        waitFor("shown in the conversation", () -> messageCount(conversation) == 2);
        assertEquals("look at this", ((android.widget.TextView) messageRow(conversation, 1)
                .findViewById(R.id.conversationTextMessageContent)).getText().toString());
    }
}
