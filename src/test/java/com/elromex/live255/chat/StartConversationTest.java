/*
 * Starts conversations from the inbox's add button. openPicker records the intent the inbox used
 * to start SelectContactActivity, so closePicker can deliver the picker's result against it and
 * launch the conversation the inbox then starts. openPicker must therefore run before closePicker.
 * Tests choose friends, a group, or a friend with an existing conversation. They check that a new
 * conversation reaches the server only with its first message, and who its party is.
 */
package com.elromex.live255.chat;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.elromex.libbridge.ContactModel;
import com.elromex.live255.R;
import com.elromex.live255.activity.ConversationActivity;
import com.elromex.live255.activity.SelectContactActivity;
import com.elromex.live255.activity.UserListActivity;
import com.elromex.live255.widget.MessageSendView;
import com.elromex.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Start a conversation with chosen contacts from the inbox's add button. */
public class StartConversationTest extends ChatTestCase {

    /** The intent the inbox started the picker with (its result is delivered against it). */
    private Intent pickerIntent;

    /** Taps the inbox's add button and opens the contact picker it asks for. */
    private SelectContactActivity openPicker() {
        // The first child of the right action-bar container is the add button.
        ViewGroup right = (ViewGroup) inboxTab.findViewById(R.id.action_bar_right_button_container);
        right.getChildAt(0).performClick();
        ShadowActivity.IntentForResult started = shadowOf(inboxTab).getNextStartedActivityForResult();
        // Kept for closePicker, which must deliver the result against this same intent.
        pickerIntent = started.intent;
        return launch(SelectContactActivity.class, started.intent);
    }

    /** Taps the picker row that shows this friend. */
    private static void pick(SelectContactActivity picker, String screenName) {
        // Items that are not friend entries are skipped; if no friend matches the name, an
        // AssertionError names it.
        ListView list = (ListView) picker.findViewById(R.id.selectContactListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ContactModel.FriendItem && screenName.equals(((ContactModel.FriendItem) item).getScreenName())) {
                list.performItemClick(row(list, i), i, i);
                return;
            }
        }
        throw new AssertionError("no friend " + screenName);
    }

    /** The picker closes with its result; the inbox opens the conversation it asks for. */
    private ConversationActivity closePicker(SelectContactActivity picker) {
        // Delivering the picker's result makes the inbox tab start the conversation activity.
        shadowOf(inboxTab).receiveResult(pickerIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        return launch(ConversationActivity.class, shadowOf(inboxTab).getNextStartedActivity());
    }

    private StubServer.Account alice;
    private StubServer.Account bob;
    private StubServer.Account carol;

    /** Alice, a friend of Bob and of Carol, signs in and chooses both in the picker. */
    private SelectContactActivity pickBobAndCarol() {
        // Kept in fields so that tests can query each account's conversations afterwards.
        alice = StubServer.createUser("Alice", "alice@example.com", "secret1");
        bob = StubServer.createUser("Bob", "bob@example.com", "secret2");
        carol = StubServer.createUser("Carol", "carol@example.com", "secret3");
        StubServer.makeFriends(alice.uid, bob.uid);
        StubServer.makeFriends(alice.uid, carol.uid);
        signInToInbox("alice@example.com", "secret1");
        // the contact list holds the user herself and her two friends
        waitFor("contacts synced", () -> ContactModel.getContactList().getFriendItemList().size() == 3);
        SelectContactActivity picker = openPicker();
        pick(picker, "Bob");
        pick(picker, "Carol");
        return picker;
    }

    private static void sendText(ConversationActivity conversation, String text) {
        MessageSendView sendView = (MessageSendView) conversation.findViewById(R.id.conversationMessageSendView);
        find(sendView, EditText.class).setText(text);
        find(sendView, Button.class).performClick();
    }

    @Test
    public void pickTwoFriendsAndTheFirstMessageStartsTheConversation() throws Exception {
        SelectContactActivity picker = pickBobAndCarol();
        // The done button sets the picker's result intent, which closePicker then delivers.
        picker.touchDoneButton();
        ConversationActivity conversation = closePicker(picker);
        // "[]" shows that opening the conversation alone creates nothing on the server.
        assertEquals("[]", StubServer.conversations(alice.uid));

        sendText(conversation, "hello both");
        waitFor("server holds the conversation", () -> new JSONArray(StubServer.conversations(alice.uid)).length() == 1);
        JSONObject held = new JSONArray(StubServer.conversations(alice.uid)).getJSONObject(0);
        JSONArray party = held.getJSONArray("party");
        // Three party entries: the signed-in account and the two chosen friends.
        assertEquals(3, party.length());
        assertEquals("hello both", new JSONArray(StubServer.messages(held.getInt("_id"))).getJSONObject(0).getString("text"));
        waitFor("message shown", () -> messageCount(conversation) == 1);
    }

    /** The group row opens the group picker; the chosen group's conversation goes to the group. */
    @Test
    public void pickAGroupStartsTheGroupConversation() throws Exception {
        StubServer.Account alice = StubServer.createUser("Alice", "alice@example.com", "secret1");
        StubServer.Account bob = StubServer.createUser("Bob", "bob@example.com", "secret2");
        StubServer.makeFriends(alice.uid, bob.uid);
        int gid = StubServer.createGroup(bob.uid, "Team", false, alice.uid);
        signInToInbox("alice@example.com", "secret1");
        // The group row can only lead somewhere once the group has synced into the contact list.
        waitFor("groups synced", () -> ContactModel.getContactList().getGroupItemsCount() == 1);

        SelectContactActivity picker = openPicker();
        ListView list = (ListView) picker.findViewById(R.id.selectContactListView);
        // Row 0 of the picker is the group row, and tapping it starts the group picker for a
        // result.
        list.performItemClick(row(list, 0), 0, 0);
        ShadowActivity.IntentForResult groupPick = shadowOf(picker).getNextStartedActivityForResult();
        UserListActivity groups = launch(UserListActivity.class, groupPick.intent);
        ListView groupList = (ListView) groups.findViewById(R.id.user_list_view);
        groupList.performItemClick(row(groupList, 0), 0, 0);
        // The group choice is handed back to the contact picker, which then finishes with it.
        shadowOf(picker).receiveResult(groupPick.intent, Activity.RESULT_OK, shadowOf(groups).getResultIntent());
        ConversationActivity conversation = closePicker(picker);

        sendText(conversation, "hello team");
        // The wait is on the group member's conversations, showing the conversation reached
        // another party.
        waitFor("server holds the group conversation", () -> new JSONArray(StubServer.conversations(bob.uid)).length() == 1);
        JSONObject held = new JSONArray(StubServer.conversations(alice.uid)).getJSONObject(0);
        // The party's first entry is the group id, not a user uid.
        assertEquals(gid, held.getJSONArray("party").getInt(0));
        assertEquals("hello team", new JSONArray(StubServer.messages(held.getInt("_id"))).getJSONObject(0).getString("text"));
    }

    /** One chosen friend with whom a conversation exists reopens it, history and all. */
    @Test
    public void pickAFriendWithAConversationReopensIt() throws Exception {
        StubServer.Account alice = StubServer.createUser("Alice", "alice@example.com", "secret1");
        StubServer.Account bob = StubServer.createUser("Bob", "bob@example.com", "secret2");
        StubServer.makeFriends(alice.uid, bob.uid);
        int pid = StubServer.sendText(bob.uid, alice.uid, "earlier");
        signInToInbox("alice@example.com", "secret1");
        waitFor("conversation row", () -> inbox().getListAdapter().getCount() == 1);
        // Two friend items: the signed-in account and its one friend.
        waitFor("contacts synced", () -> ContactModel.getContactList().getFriendItemList().size() == 2);

        SelectContactActivity picker = openPicker();
        pick(picker, "Bob");
        picker.touchDoneButton();
        ConversationActivity conversation = closePicker(picker);

        // The reopened conversation shows the earlier history instead of starting empty.
        waitFor("history shown", () -> messageCount(conversation) == 1);
        assertEquals("earlier", ((android.widget.TextView) messageRow(conversation, 0)
                .findViewById(R.id.conversationTextMessageContent)).getText().toString());
    }

    /** A friend tapped twice is no longer chosen: the conversation is with the other one only. */
    @Test
    public void aSecondTapTakesAFriendOutOfTheChoice() throws Exception {
        SelectContactActivity picker = pickBobAndCarol();
        // pickBobAndCarol already chose this friend once, so this second tap removes the choice
        // and leaves one avatar.
        pick(picker, "Bob");
        assertEquals(1, picker.avatarCount());
        picker.touchDoneButton();
        sendText(closePicker(picker), "just you");

        // Only the remaining friend gets a conversation; the removed friend's list stays "[]".
        waitFor("server holds the conversation", () -> new JSONArray(StubServer.conversations(carol.uid)).length() == 1);
        assertEquals("[]", StubServer.conversations(bob.uid));
    }
}
