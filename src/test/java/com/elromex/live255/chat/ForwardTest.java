/*
 * Forwards a text message from one conversation into another. Two friends each open a conversation
 * with the signed-in account, and the test opens the first sender's conversation from the inbox.
 * It long-presses the message, chooses forward, and picks the second conversation in
 * SimpleInboxActivity. It then launches that conversation from the picker's intent and confirms.
 * Only the target conversation's held messages are checked.
 */
package com.elromex.live255.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.elromex.live255.R;
import com.elromex.live255.activity.ConversationActivity;
import com.elromex.live255.activity.SimpleInboxActivity;
import com.elromex.live255.model.PLTConversation;
import com.elromex.stubserver.StubServer;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Forward a chat message to another conversation. */
public class ForwardTest extends ChatTestCase {

    @Test
    public void forwardAMessageToAnotherConversation() throws Exception {
        StubServer.Account alice = StubServer.createUser("Alice", "alice@example.com", "secret1");
        StubServer.Account bob = StubServer.createUser("Bob", "bob@example.com", "secret2");
        StubServer.Account carol = StubServer.createUser("Carol", "carol@example.com", "secret3");
        StubServer.makeFriends(alice.uid, bob.uid);
        StubServer.makeFriends(alice.uid, carol.uid);
        StubServer.sendText(bob.uid, alice.uid, "pass this on");
        // carolPid is the target conversation for the forward.
        int carolPid = StubServer.sendText(carol.uid, alice.uid, "hi");
        signInToInbox("alice@example.com", "secret1");
        waitFor("two rows", () -> inbox().getListAdapter().getCount() == 2);
        // The inbox row order is not fixed: if row 0 is the target conversation, the source is row
        // 1, otherwise row 0.
        int bobRow = ((PLTConversation) inbox().getListAdapter().getItem(0)).getObjectId() == carolPid ? 1 : 0;
        ConversationActivity fromBob = openFromInbox(bobRow);

        // Row 0 is the only message in the source conversation, "pass this on".
        messageRow(fromBob, 0).findViewById(R.id.conversationTextMessageContent).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            // The loop does not stop on a match, so the menu is expected to list forward once.
            if (fromBob.getString(R.string.message_forward).equals(menu.getListView().getAdapter().getItem(i))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        SimpleInboxActivity picker = launch(SimpleInboxActivity.class, shadowOf(fromBob).getNextStartedActivity());
        ListView targets = (ListView) picker.findViewById(R.id.simpleInboxListView);
        for (int i = 0; i < targets.getAdapter().getCount(); i++) {
            Object item = targets.getAdapter().getItem(i);
            // Only the conversation whose id matches the target is clicked.
            if (item instanceof PLTConversation && ((PLTConversation) item).getObjectId() == carolPid) {
                targets.performItemClick(row(targets, i), i, i);
            }
        }
        Intent toCarol = shadowOf(picker).getNextStartedActivity();
        launch(ConversationActivity.class, toCarol);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Two held messages: the target's own "hi", then the forwarded copy.
        waitFor("forwarded copy", () -> new JSONArray(StubServer.messages(carolPid)).length() == 2);
        JSONArray held = new JSONArray(StubServer.messages(carolPid));
        assertEquals("pass this on", held.getJSONObject(1).getString("text"));
        // The copy carries the forwarding account's uid, not the original sender's.
        assertEquals(alice.uid, held.getJSONObject(1).getInt("uid"));
    }
}
