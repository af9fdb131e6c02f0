/*
 * Checks friend requests, another user's profile and the blacklist, with StubServer as the back
 * end. Each test creates users, signs Alice in on the contact tab and drives the screens. It then
 * waits until the server's user JSON and the screen's rows agree with the action taken. Views are
 * always read from fresh adapter getView calls, so every check sees the current state rather than
 * a view built before the server answered.
 */
package com.elromex.live255.contacts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.activity.ActivityInTab;
import com.elromex.live255.activity.BlacklistActivity;
import com.elromex.live255.activity.BroadcastActivity;
import com.elromex.live255.activity.ConversationActivity;
import com.elromex.live255.activity.NewFriendActivity;
import com.elromex.live255.activity.SomeoneProfileActivity;
import com.elromex.live255.widget.ActionBarView;
import com.elromex.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** New friends, someone's profile, blacklist. */
public class ProfileAndFriendsTest extends ContactsTestCase {

    @Test
    public void newFriendIsCountedOnTheListHeadAndAddedBack() {
        StubServer.Account me = StubServer.createUser("Alice", "alice@example.com", "secret1");
        int carol = StubServer.createUser("Carol", "carol@example.com", "pw1234").uid;
        // Carol adds Alice, which leaves a pending request on Alice's side.
        StubServer.addContact(carol, me.uid);
        ActivityInTab tab = openOnContactTab("alice@example.com", "secret1");
        ListView list = (ListView) tab.findViewById(R.id.contactListView);

        // The poll reports the request; the head row "New friends" shows the count.
        waitFor("new friend count", () -> {
            // Row 1 of the contact list is rebuilt on each poll, so the unread count that arrived
            // with the poll shows up in it.
            TextView count = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.new_friend_unread_count);
            return count.getVisibility() == View.VISIBLE && count.getText().toString().equals("1");
        });

        tapRow(list, 1);
        Intent newFriendsIntent = shadowOf(tab).getNextStartedActivity();
        assertEquals(NewFriendActivity.class.getName(), newFriendsIntent.getComponent().getClassName());
        NewFriendActivity newFriends = start(NewFriendActivity.class, newFriendsIntent);
        assertTitleShownWhole((ActionBarView) newFriends.findViewById(R.id.newFriendActionbarView));
        ListView requests = (ListView) newFriends.findViewById(R.id.listView);
        // The first row of the request list holds Carol's request, the only one pending.
        View row = requests.getAdapter().getView(0, null, requests);
        assertEquals("Carol", ((TextView) row.findViewById(R.id.newFriendViewScreenNameTextView)).getText().toString());

        row.findViewById(R.id.newFriendViewAddButton).performClick();
        // The exact substring requires Carol to be Alice's only friend on the server.
        waitFor("added back", () -> StubServer.user(me.uid).contains("\"friends\":[" + carol + "]"));
        // The row is rebuilt on every poll, so its success mark becomes visible once the adapter's
        // data changes.
        waitFor("row shows added", () -> requests.getAdapter().getView(0, null, requests)
                .findViewById(R.id.addNewFriendSuccess).getVisibility() == View.VISIBLE);
    }

    /** The action button at the end of the profile list. */
    private static Button actionButton(ListView list) {
        // The profile's action button lives in the last row. A fresh view is built on each call,
        // so its label always reflects the current relationship.
        int last = list.getAdapter().getCount() - 1;
        return (Button) list.getAdapter().getView(last, null, list).findViewById(R.id.row_simple_button);
    }

    @Test
    public void profileShowsServerDetailsAddsFriendThenMessagesAndOpensRoom() {
        StubServer.Account me = StubServer.createUser("Alice", "alice@example.com", "secret1");
        int bob = StubServer.createUser("Bob", "bob@example.com", "pw1234").uid;
        openContactTab("alice@example.com", "secret1");

        SomeoneProfileActivity profile = openProfile(bob);
        ListView list = (ListView) profile.findViewById(R.id.someoneProfileListView);
        waitFor("name from server", () -> rows(list).contains("Bob"));
        // Bob is not yet a friend, so the button offers to add him.
        assertEquals(profile.getString(R.string.user_contact_add_as_friend), actionButton(list).getText().toString());

        actionButton(list).performClick();
        waitFor("friend added", () -> StubServer.user(me.uid).contains("\"friends\":[" + bob + "]"));
        waitFor("button says send message", () -> actionButton(list).getText().toString()
                .equals(profile.getString(R.string.someone_profile_send_conversation_message)));

        // The same button now starts a conversation instead of sending a request.
        actionButton(list).performClick();
        Intent chat = shadowOf(profile).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.hasExtra("com.elromex.android.activity.EXTRA_CONVERSATION"));

        int room = rowContaining(list, profile.getString(R.string.someone_profile_room));
        list.performItemClick(null, room, room);
        Intent broadcasts = shadowOf(profile).getNextStartedActivity();
        assertEquals(BroadcastActivity.class.getName(), broadcasts.getComponent().getClassName());
        // The default of 0 makes the check fail if the extra is missing.
        assertEquals(bob, broadcasts.getIntExtra("com.elromex.live255.activity.BroadcastFragment.EXTRA_USER_ID", 0));
    }

    @Test
    public void blacklistFromProfileThenRemoveInBlacklistScreen() {
        StubServer.Account me = StubServer.createUser("Alice", "alice@example.com", "secret1");
        int bob = StubServer.createUser("Bob", "bob@example.com", "pw1234").uid;
        int carl = StubServer.createUser("Carl", "carl@example.com", "pw1234").uid;
        StubServer.makeFriends(me.uid, bob);
        StubServer.makeFriends(me.uid, carl);
        openContactTab("alice@example.com", "secret1");

        // Both users are blacklisted through the same profile steps, one after the other.
        for (int uid : new int[] {bob, carl}) {
            SomeoneProfileActivity profile = openProfile(uid);
            // The right action-bar button opens a dialog, and item 0 of that dialog blacklists the
            // user.
            clickRightButton((ActionBarView) profile.findViewById(R.id.someoneProfileActionBarView));
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
            // This is a loose substring check: it looks for the uid directly before a closing
            // bracket, which the blacklist array gives once this user is added as its last entry.
            waitFor("blacklisted", () -> StubServer.user(me.uid).contains(uid + "]"));
            ListView profileList = (ListView) profile.findViewById(R.id.someoneProfileListView);
            // Blacklisting also ends the friendship, so the action button goes back to offering to
            // add a friend.
            waitFor("no longer a friend", () -> actionButton(profileList).getText().toString()
                    .equals(profile.getString(R.string.user_contact_add_as_friend)));
        }

        // The blacklist screen is started directly with an empty intent.
        BlacklistActivity blacklist = start(BlacklistActivity.class, new Intent());
        ListView list = (ListView) blacklist.findViewById(R.id.blacklistListView);
        // Rows appear in the order the users were blacklisted.
        waitFor("blacklist shown", () -> "Bob|Carl".equals(rows(list)));
        // both removals are confirmed before the server answers the first
        for (int row = 0; row < 2; row++) {
            // The listener is called directly with a null view. Positions 0 and 1 stay valid
            // because the list has not yet shrunk.
            list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        waitFor("removed", () -> list.getAdapter().getCount() == 0);
        // The server's blacklist array ends up empty.
        assertTrue(StubServer.user(me.uid).contains("\"blacklist\":[]"));
    }
}
