/*
 * Checks the inbox end to end. After sign-in the pull shows one conversation row carrying the
 * latest text and an unread badge, and the inbox tab shows its badge too. The test then deletes
 * the row through its context menu and checks that both the list and the local store are empty.
 * Last it relies on the periodic pull to bring the row back when a new message arrives.
 */
package com.elromex.live255.chat;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.fragment.InboxFragment;
import com.elromex.live255.model.PLTConversation;
import com.elromex.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The inbox, kept in sync by the pull, with badges; a conversation deleted from it. */
public class InboxTest extends ChatTestCase {

    @Test
    public void messageFromAnotherUserAppearsWithBadgesThenIsDeleted() {
        StubServer.Account alice = StubServer.createUser("Alice", "alice@example.com", "secret1");
        StubServer.Account bob = StubServer.createUser("Bob", "bob@example.com", "secret2");
        StubServer.makeFriends(alice.uid, bob.uid);
        StubServer.sendText(bob.uid, alice.uid, "hello alice");
        StubServer.sendText(bob.uid, alice.uid, "are you there");

        signInToInbox("alice@example.com", "secret1");
        final InboxFragment inbox = inbox();
        waitFor("conversation row", () -> inbox.getListAdapter().getCount() == 1);

        View row = row(inbox.getListView(), 0);
        // The row shows the text of the newest message.
        assertEquals("are you there", ((TextView) row.findViewById(R.id.contentLabel)).getText().toString());
        // "2" counts the two unread messages sent before sign-in.
        assertEquals("2", ((TextView) row.findViewById(R.id.badgeView)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.badgeView).getVisibility());
        // Tab 0 is the inbox tab; its badge signals unread messages.
        View tabBadge = tabs.getTabWidget().getChildTabViewAt(0).findViewById(R.id.tabBadgeIcon);
        assertEquals(View.VISIBLE, tabBadge.getVisibility());

        // Long-press the row, choose delete: the row goes, and the store no longer has it.
        inbox.getListView().showContextMenuForChild(inbox.getListView().getChildAt(0));
        // Item 0 of the context menu is delete; the count drops at once, with no wait.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(0, inbox.getListAdapter().getCount());
        // The delete also clears the conversation from the local store, not just from the adapter.
        assertTrue(PLTConversation.readFromCache().isEmpty());

        // While the inbox is in front, the next pull (every 10 s) brings a new message.
        StubServer.sendText(bob.uid, alice.uid, "still there?");
        // This wait has to allow longer than the pull interval, since only a later pull brings the
        // new message.
        waitFor("next pull", () -> inbox.getListAdapter().getCount() == 1);
        assertEquals("still there?", ((TextView) row(inbox.getListView(), 0).findViewById(R.id.contentLabel)).getText().toString());
    }
}
