/*
 * Drives the conversation management screen end to end against the stub server. Each test posts
 * conversations on the server, signs in, opens the chat from the inbox and reaches the management
 * screen through manage, which waits until the members have loaded. Helpers find cells of the
 * members grid, the switch rows and the add or delete cells. conversation reads the server's own
 * record, so each change made on screen is checked where it lands. Results from the contact picker
 * and the name screen are handed back to the management screen with receiveResult, in the order a
 * user would cause them.
 */
package com.elromex.live255.chatmedia;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.elromex.libbridge.ContactModel;
import com.elromex.live255.R;
import com.elromex.live255.activity.ChangeNameActivity;
import com.elromex.live255.activity.ConversationActivity;
import com.elromex.live255.activity.ManagerConversationParticipantActivity;
import com.elromex.live255.activity.SelectContactActivity;
import com.elromex.live255.fragment.InboxFragment;
import com.elromex.live255.model.PLTConversation;
import com.elromex.live255.widget.ActionBarView;
import com.elromex.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;

import static com.elromex.live255.chatmedia.ChatScreens.field;
import static com.elromex.live255.chatmedia.ChatScreens.openFromInbox;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Manage a conversation: add and remove people, rename, mute, pin to top. */
public class ManageConversationTest extends ChatMediaTestCase {

    /**
     * The grid sits inside a row of the management list. The first GridView met depth first is
     * taken, or null when none is laid out yet.
     */
    static GridView members(Activity manage) {
        ListView list = (ListView) manage.findViewById(R.id.managerConversationListView);
        return find(list, GridView.class);
    }

    /**
     * Depth first, parent before children: a root of the asked type is returned itself. Returns
     * null when nothing in the tree matches.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A cell of the members grid as its adapter makes it (the grid lays out only its first row here). */
    static View cell(GridView grid, int position) {
        // The adapter is asked for a cell with no view to reuse, so the result is detached from
        // the grid. Cells past the first row can only be had this way.
        return grid.getAdapter().getView(position, null, grid);
    }

    /** The member cell showing this name, or null. */
    static View memberCell(Activity manage, String name) {
        GridView grid = members(manage);
        // The null check on the grid lets the lookup answer null while the management list has no
        // grid yet, which waitFor conditions rely on.
        for (int i = 0; grid != null && i < grid.getAdapter().getCount(); i++) {
            TextView label = (TextView) cell(grid, i).findViewById(R.id.screenName);
            // Cells without a screenName label are skipped. contentEquals compares with the
            // CharSequence the label holds.
            if (label != null && name.contentEquals(label.getText())) {
                // The adapter is asked for the matching position again, so the returned cell is
                // built after any mode change, such as delete mode.
                return cell(grid, i);
            }
        }
        return null;
    }

    /** The add (2) or delete (1) button: the grid's last cells. */
    static View funcButton(Activity manage, int fromEnd) {
        GridView grid = members(manage);
        // Counts back from the adapter's end. With four members and two function cells (count 6),
        // fromEnd 2 gives position 4 and fromEnd 1 gives position 5.
        return cell(grid, grid.getAdapter().getCount() - fromEnd).findViewById(R.id.group_component_func_view);
    }

    static Switch switchRow(Activity manage, int position) {
        ListView list = (ListView) manage.findViewById(R.id.managerConversationListView);
        // getChildAt counts laid-out rows, so position is relative to the first visible row. The
        // test uses 1 for mute and 2 for pin.
        return (Switch) list.getChildAt(position).findViewById(R.id.row_simple_switch);
    }

    static JSONObject conversation(int uid, int pid) throws Exception {
        // Parses the conversation list the stub server keeps for uid and returns the entry whose
        // _id is pid. Null means that list lacks the conversation, which the tests read as uid not
        // being in it.
        JSONArray all = new JSONArray(StubServer.conversations(uid));
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("_id") == pid) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    static Intent started(Activity a, Class<?> type) {
        // getNextStartedActivity takes the next intent off the queue, so each call checks a new
        // start. The intent is returned for opening that screen or for answering it with
        // receiveResult.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void addRemoveRenameMuteAndPinAConversation() throws Exception {
        StubServer.Account alice = StubServer.createUser("Alice", "alice@example.com", "secret1");
        StubServer.Account bob = StubServer.createUser("Bob", "bob@example.com", "secret2");
        StubServer.Account carol = StubServer.createUser("Carol", "carol@example.com", "secret3");
        StubServer.Account dave = StubServer.createUser("Dave", "dave@example.com", "secret4");
        StubServer.makeFriends(alice.uid, bob.uid);
        StubServer.makeFriends(alice.uid, carol.uid);
        StubServer.makeFriends(alice.uid, dave.uid);
        // Alice starts a group of three with a text message. The pid comes from the server's JSON
        // reply.
        int pid = new JSONObject(StubServer.publish(alice.uid, "{\"public\":\"a\",\"ptype\":\"i\",\"mtype\":\"t\","
                + "\"text\":\"hi\",\"party\":[" + alice.uid + "," + bob.uid + "," + carol.uid + "]}", null)).getInt("pid");
        // A second publish with mtype ut on the same pid sets the title, which the chat shows as
        // Alice's rename notice.
        StubServer.publish(alice.uid, "{\"ptype\":\"i\",\"pid\":" + pid + ",\"mtype\":\"ut\",\"text\":\"Hiking crew 2025\"}", null);
        ConversationActivity chat = openFromInbox("alice@example.com", "secret1", pid);
        // Her rename notice (a right-aligned row) and the new title show whole.
        ListView shown = (ListView) chat.findViewById(R.id.conversationListView);
        // The rename notice is expected as the last laid-out row, the newest message.
        assertShownWhole(shown.getChildAt(shown.getChildCount() - 1).findViewById(R.id.conversationTextMessageContent));
        assertTitleShownWhole((ActionBarView) chat.findViewById(R.id.conversationActionBarView));
        ManagerConversationParticipantActivity manage = manage(chat);
        assertTrue(memberCell(manage, "Bob") != null);

        // Mute notifications, pin to top.
        switchRow(manage, 1).performClick();
        // Mute is checked on the server's record, not on the switch, by polling until the flag
        // arrives.
        waitFor("muted", () -> conversation(alice.uid, pid).getBoolean("mute"));
        // Pin is not waited for here. It is checked at the end through the local conversation's
        // priority.
        switchRow(manage, 2).performClick();

        // Add Dave: the contact picker answers with him.
        funcButton(manage, 2).performClick();
        // The add cell must start the contact picker. Its intent is kept so the picker's result
        // can answer it.
        Intent pick = started(manage, SelectContactActivity.class);
        ContactModel.FriendItem daveItem = new ContactModel.FriendItem();
        daveItem.setFriendId(String.valueOf(dave.uid));
        daveItem.setScreenName("Dave");
        ArrayList<ContactModel.FriendItem> picked = new ArrayList<ContactModel.FriendItem>();
        picked.add(daveItem);
        // Answers as the picker would after a choice: a list holding one FriendItem for Dave,
        // under the picker's result key.
        shadowOf(manage).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("com.elromex.live255.contact.select_result_list", picked));
        // Dave's cell on screen and the conversation in Dave's server list together show that the
        // add went through on both sides.
        waitFor("Dave added", () -> memberCell(manage, "Dave") != null);
        assertTrue(conversation(dave.uid, pid) != null);

        // Remove Bob: delete mode, then his mark.
        funcButton(manage, 1).performClick();
        memberCell(manage, "Bob").findViewById(R.id.deleteButton).performClick();
        waitFor("Bob removed", () -> memberCell(manage, "Bob") == null);
        // Bob's server list no longer holding the conversation shows that the removal reached the
        // server.
        assertEquals(null, conversation(bob.uid, pid));

        // Rename through the name screen.
        ListView list = (ListView) manage.findViewById(R.id.managerConversationListView);
        list.performItemClick(list.getChildAt(3), 3, 3);
        Intent rename = started(manage, ChangeNameActivity.class);
        // The name screen runs as its own activity. After the action-bar confirm, its result code
        // and intent are passed back to the management screen by hand.
        ChangeNameActivity name = ChatScreens.open(ChangeNameActivity.class, rename);
        ((EditText) name.findViewById(R.id.change_group_name_action)).setText("Weekend plans");
        ChatScreens.press(((ActionBarView) name.findViewById(R.id.changeNameActionBarView)).mRightButton);
        shadowOf(manage).receiveResult(rename, shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());
        waitFor("new title", () -> "Weekend plans".equals(conversation(alice.uid, pid).getString("title")));

        // Mute and pin stay set.
        assertTrue(conversation(alice.uid, pid).getBoolean("mute"));
        // A priority above zero on the locally stored conversation is the sign of the pin.
        assertTrue(PLTConversation.findConversation(pid).getPriority() > 0);
    }

    static ManagerConversationParticipantActivity manage(ConversationActivity chat) {
        ((View) field((ActionBarView) chat.findViewById(R.id.conversationActionBarView), "mCustomRightView")).performClick();
        ManagerConversationParticipantActivity manage = ChatScreens.open(ManagerConversationParticipantActivity.class,
                started(chat, ManagerConversationParticipantActivity.class));
        // The mute switch becoming enabled is taken as the sign that the members arrived from the
        // server. Both tests rely on this before touching the grid.
        waitFor("members from the server", () -> switchRow(manage, 1).isEnabled());
        return manage;
    }

    @Test
    public void privateChatsCannotChangePeopleAndOnlyTheOwnerRemoves() throws Exception {
        StubServer.Account alice = StubServer.createUser("Alice", "alice@example.com", "secret1");
        StubServer.Account bob = StubServer.createUser("Bob", "bob@example.com", "secret2");
        StubServer.Account carol = StubServer.createUser("Carol", "carol@example.com", "secret3");
        StubServer.makeFriends(alice.uid, bob.uid);
        int privatePid = StubServer.sendText(bob.uid, alice.uid, "just us");
        int groupPid = new JSONObject(StubServer.publish(bob.uid, "{\"public\":\"a\",\"ptype\":\"i\",\"mtype\":\"t\","
                + "\"text\":\"all of us\",\"party\":[" + bob.uid + "," + alice.uid + "," + carol.uid + "]}", null)).getInt("pid");
        // One sign-in and one inbox serve both conversations.
        InboxFragment inbox = ChatScreens.signInToInbox("alice@example.com", "secret1");

        ManagerConversationParticipantActivity manage = manage(ChatScreens.openFromInbox(inbox, privatePid));
        // A private chat shows its two people and no function cell.
        assertEquals(2, members(manage).getAdapter().getCount());

        manage = manage(ChatScreens.openFromInbox(inbox, groupPid));
        // Three members plus one function cell. For Alice, who is not the owner, that last cell
        // starts the contact picker.
        assertEquals(3 + 1, members(manage).getAdapter().getCount());
        funcButton(manage, 1).performClick();
        assertEquals(SelectContactActivity.class.getName(),
                shadowOf(manage).getNextStartedActivity().getComponent().getClassName());
    }
}
