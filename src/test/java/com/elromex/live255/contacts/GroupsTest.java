/*
 * Drives the group screens on a Robolectric app backed by StubServer. Each test seeds users and
 * groups on the server and signs in through the contact tab. It then taps through the group
 * screens and checks both the server's stored JSON and what the lists show. The grid helpers read
 * the member grid that sits inside row 0 of a group screen's list. `answer` plays out a screen
 * that a caller started for a result and then hands that result back, so the caller's
 * onActivityResult runs. Calls must follow the screen order exactly, because each `answer` takes
 * the next intent the caller started from its shadow's queue.
 */
package com.elromex.live255.contacts;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.elromex.live255.R;
import com.elromex.live255.activity.ActivityInTab;
import com.elromex.live255.activity.ChangeGroupHolderActivity;
import com.elromex.live255.activity.ConversationActivity;
import com.elromex.live255.activity.SendTextAndImageActivity;
import com.elromex.live255.model.PLTConversation;
import com.elromex.live255.activity.ChangeNameActivity;
import com.elromex.live255.activity.CreateGroupActivity;
import com.elromex.live255.activity.SelectContactActivity;
import com.elromex.live255.activity.SingleGroupInfoActivity;
import com.elromex.live255.chat.ChatTestCase;
import com.elromex.live255.widget.MessageSendView;
import com.elromex.live255.widget.ActionBarView;
import com.elromex.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Create a group, group info (members, rename, add, remove, hand over, avatar, quit), group chat and service accounts. */
public class GroupsTest extends ContactsTestCase {

    /** The member grid (first row of a group screen's list): the view of its cell at index. */
    static View gridCell(ListView list, int index) {
        // Row 0 is built afresh from the adapter with a null convertView, so each call sees the
        // adapter's current data rather than a view drawn earlier.
        GridView grid = findGrid(list.getAdapter().getView(0, null, list));
        // The cell also comes fresh from the grid adapter, so a click on a view found in it
        // reaches whatever listener the adapter attached when building that cell.
        return grid.getAdapter().getView(index, null, grid);
    }

    /** Texts of all cells of the member grid. */
    static String gridText(ListView list) {
        // Each cell's texts are followed by '|', so two cells give "<cell 0 texts>|<cell 1
        // texts>|". Callers only use contains and indexOf on the result, so the trailing separator
        // does no harm.
        StringBuilder texts = new StringBuilder();
        // gridCount is evaluated again on every pass, and each evaluation rebuilds row 0.
        for (int i = 0; i < gridCount(list); i++) {
            texts.append(textsOf(gridCell(list, i))).append('|');
        }
        return texts.toString();
    }

    /**
     * The count includes the add and delete function cells as well as the members: the owner's
     * two-member group gives 4 and a plain member's view gives 3.
     */
    static int gridCount(ListView list) {
        return findGrid(list.getAdapter().getView(0, null, list)).getAdapter().getCount();
    }

    /**
     * Depth-first search that returns the first GridView in child order. A view that is neither a
     * GridView nor a ViewGroup ends the loop at once, because the instanceof test guards the cast.
     */
    private static GridView findGrid(View view) {
        if (view instanceof GridView) {
            return (GridView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            GridView grid = findGrid(((ViewGroup) view).getChildAt(i));
            if (grid != null) {
                return grid;
            }
        }
        // Null tells the caller's loop that this subtree holds no grid, so the search moves on to
        // the next sibling.
        return null;
    }

    /** Runs the screen an activity started for a result with the given step, and hands its result back.
     *  A tab's activity starts it through MainTabActivity (startActivityFromChild); the result goes to
     *  the tab's own onActivityResult, as the ActivityGroup hands it on. */
    interface Step<T extends Activity> {
        /**
         * The step has to leave the screen finishing, because answer asserts isFinishing before it
         * passes the result back.
         */
        void run(T screen);
    }

    static <T extends Activity> void answer(Activity caller, Class<T> type, Step<T> step) {
        // The Robolectric shadow removes the intent from its queue, so a second answer on the same
        // caller sees the next screen that was started.
        Intent started = shadowOf(caller).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // The screen is built from the very intent the caller sent, so any extras the caller put
        // in reach it.
        T screen = start(type, started);
        step.run(screen);
        assertTrue(screen.isFinishing());
        // The intent that started the screen is handed back together with the screen's result code
        // and data, so the caller can match the result to its request.
        shadowOf(caller).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /**
     * Sets the new name and confirms it with the action bar's right button. That is expected to
     * finish the screen with a result.
     */
    static void typeName(ChangeNameActivity screen, String name) {
        ((EditText) screen.findViewById(R.id.change_group_name_action)).setText(name);
        clickRightButton((ActionBarView) screen.findViewById(R.id.changeNameActionBarView));
    }

    /**
     * Ticks the row whose text contains the name, then confirms with the first button of the
     * toolbar.
     */
    static void pick(SelectContactActivity screen, String name) {
        ListView people = (ListView) screen.findViewById(R.id.selectContactListView);
        int row = rowContaining(people, name);
        // Position and id are both the row index, and no row view is passed to the listener.
        people.performItemClick(null, row, row);
        clickFirstButton(screen.findViewById(R.id.selectContactToolbarView));
    }

    /**
     * Fails the test unless the server lists exactly one group for this user, then returns that
     * group's JSON.
     */
    static JSONObject onlyGroup(int uid) throws Exception {
        JSONArray groups = new JSONArray(StubServer.groups(uid));
        assertEquals(1, groups.length());
        return groups.getJSONObject(0);
    }

    @Test
    public void createGroupWithNameMembersAndAvatarShowsInContactList() throws Exception {
        StubServer.Account me = StubServer.createUser("Alice", "alice@example.com", "secret1");
        int bob = StubServer.createUser("Bob", "bob@example.com", "pw1234").uid;
        StubServer.makeFriends(me.uid, bob);
        ActivityInTab tab = openContactTab("alice@example.com", "secret1");
        ListView contacts = (ListView) tab.findViewById(R.id.contactListView);

        // answer below checks that tapping row 2 started CreateGroupActivity.
        tapRow(contacts, 2);
        answer(tab, CreateGroupActivity.class, create -> {
            ListView form = (ListView) create.findViewById(R.id.listView_group);
            int nameRow = rowContaining(form, create.getString(R.string.group_name));
            form.performItemClick(null, nameRow, nameRow);
            answer(create, ChangeNameActivity.class, change -> typeName(change, "Hikers"));
            // With only the creator in the new group, cell 1 is the cell that opens
            // SelectContactActivity, as the answer after it checks.
            gridCell(form, 1).findViewById(R.id.group_component_func_view).performClick();
            answer(create, SelectContactActivity.class, select -> pick(select, "Bob"));
            // The name row shows the typed name only after ChangeNameActivity's result has been
            // handed back to the create screen.
            assertTrue(rowText(form, nameRow).contains("Hikers"));
            clickRightButton((ActionBarView) create.findViewById(R.id.createGroupActionBarView));
        });

        // rowOf gives -1 when the name is missing, so the wait ends once the new group appears in
        // the list.
        waitFor("group in contact list", () -> rowOf(contacts, "Hikers") > 0);
        JSONObject group = onlyGroup(me.uid);
        assertEquals("Hikers", group.getString("name"));
        // The exact string fixes the member order on the server: creator first, then Bob.
        assertEquals("[" + me.uid + "," + bob + "]", group.getJSONArray("members").toString());
        // The avatar field names a media item, and the check only requires that the stub server
        // stores a non-empty payload for it.
        assertTrue(StubServer.media(group.getString("avatar")).length > 0);
    }

    @Test
    public void groupInfoShowsMembersRenamesAddsAndRemovesMembers() throws Exception {
        StubServer.Account me = StubServer.createUser("Alice", "alice@example.com", "secret1");
        int bob = StubServer.createUser("Bob", "bob@example.com", "pw1234").uid;
        int carol = StubServer.createUser("Carol", "carol@example.com", "pw1234").uid;
        // Only Carol is made Alice's friend, which is expected to make her pickable. Bob joins
        // only as a group member.
        StubServer.makeFriends(me.uid, carol);
        StubServer.createGroup(me.uid, "Team", false, bob);
        ActivityInTab tab = openContactTab("alice@example.com", "secret1");
        ListView contacts = (ListView) tab.findViewById(R.id.contactListView);

        int teamRow = rowOf(contacts, "Team");
        tapRow(contacts, teamRow);
        // The group row starts the info screen directly rather than through answer, so the test
        // builds the screen from the tab's next intent.
        SingleGroupInfoActivity info = start(SingleGroupInfoActivity.class, shadowOf(tab).getNextStartedActivity());
        ListView list = (ListView) info.findViewById(R.id.single_per_group_info);
        waitFor("members shown", () -> gridCount(list) == 4); // Alice, Bob, add, delete
        assertTrue(gridText(list).contains("Bob"));

        int nameRow = rowContaining(list, "Team");
        list.performItemClick(null, nameRow, nameRow);
        answer(info, ChangeNameActivity.class, change -> typeName(change, "Climbers"));
        // The server is checked first. The second wait then confirms that the screen refreshed its
        // own row as well.
        waitFor("renamed", () -> onlyGroup(me.uid).getString("name").equals("Climbers"));
        // nameRow is reused because renaming changes the row's text but not its position.
        waitFor("new name shown", () -> rowText(list, nameRow).contains("Climbers"));

        // With two members, cells 0 and 1 are Alice and Bob, so cell 2 is the add cell.
        gridCell(list, 2).findViewById(R.id.group_component_func_view).performClick();
        answer(info, SelectContactActivity.class, select -> pick(select, "Carol"));
        waitFor("member added", () -> onlyGroup(me.uid).getJSONArray("members").length() == 3);
        waitFor("added member shown", () -> gridText(list).contains("Carol"));

        // After Carol joins, the cells are three members followed by add and delete, which puts
        // delete at index 4.
        gridCell(list, 4).findViewById(R.id.group_component_func_view).performClick(); // delete mode
        // Alice sits in cell 0, but Bob and Carol may come in either order. For example,
        // "Alice|Bob|Carol|…" puts "Bob" before "Carol", so Bob's cell is 1; otherwise it is 2.
        int bobCell = gridText(list).indexOf("Bob") < gridText(list).indexOf("Carol") ? 1 : 2;
        gridCell(list, bobCell).findViewById(R.id.deleteButton).performClick();
        // The exact array shows that only Bob left and that Alice and Carol kept their order.
        waitFor("member removed", () -> onlyGroup(me.uid).getJSONArray("members").toString()
                .equals("[" + me.uid + "," + carol + "]"));
        waitFor("removed member gone", () -> !gridText(list).contains("Bob"));
    }

    @Test
    public void ownerHandsGroupOverThenQuits() throws Exception {
        StubServer.Account me = StubServer.createUser("Alice", "alice@example.com", "secret1");
        int bob = StubServer.createUser("Bob", "bob@example.com", "pw1234").uid;
        StubServer.createGroup(me.uid, "Team", false, bob);
        ActivityInTab tab = openContactTab("alice@example.com", "secret1");
        ListView contacts = (ListView) tab.findViewById(R.id.contactListView);
        int teamRow = rowOf(contacts, "Team");
        tapRow(contacts, teamRow);
        Intent infoIntent = shadowOf(tab).getNextStartedActivity();
        SingleGroupInfoActivity info = start(SingleGroupInfoActivity.class, infoIntent);
        ListView list = (ListView) info.findViewById(R.id.single_per_group_info);
        waitFor("members shown", () -> gridCount(list) == 4);

        int holderRow = rowContaining(list, info.getString(R.string.group_holder));
        list.performItemClick(null, holderRow, holderRow);
        // Item 0 of the owner's dialog leads to ChangeGroupHolderActivity, as the answer below
        // checks.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        answer(info, ChangeGroupHolderActivity.class, holder -> {
            assertTitleShownWhole((ActionBarView) holder.findViewById(R.id.changeGroupHolderActionBarView));
            ListView candidates = (ListView) holder.findViewById(R.id.change_group_holder_list_view);
            // Alice is the current owner and Bob the only other member, so exactly one candidate
            // is listed.
            assertEquals(1, candidates.getAdapter().getCount());
            candidates.performItemClick(null, 0, 0);
        });
        // The creator field holds the owner's uid, so it turns to Bob once the hand-over reaches
        // the server.
        waitFor("handed over", () -> onlyGroup(me.uid).getInt("creator") == bob);

        // The quit row is looked up again because it appears only after the hand-over.
        waitFor("quit button", () -> rowContaining(list, info.getString(R.string.quit_group)) >= 0);
        // The row view comes fresh from the adapter, and its first button starts the confirmation
        // dialog that the next line accepts.
        clickFirstButton(list.getAdapter().getView(rowContaining(list, info.getString(R.string.quit_group)), null, list));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button confirms the quit, and the info screen is then expected to finish
        // itself.
        waitFor("group screen closes", info::isFinishing);
        // The info screen was started by hand rather than through answer, so its result has to be
        // passed to the tab here for the contact list to drop the group.
        shadowOf(tab).receiveResult(infoIntent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        waitFor("quit on server", () -> new JSONArray(StubServer.groups(me.uid)).length() == 0);
        waitFor("group gone from list", () -> rowOf(contacts, "Team") == -1);
        // Bob stays as the group's only member after Alice has gone.
        assertEquals("[" + bob + "]", new JSONArray(StubServer.groups(bob)).getJSONObject(0).getJSONArray("members").toString());
    }

    /** Opens the contact tab and the info screen of the only group from the contact list. */
    static SingleGroupInfoActivity openGroupInfo(String groupName) {
        // Signs in with Alice's account, which every caller here created beforehand.
        ActivityInTab tab = openContactTab("alice@example.com", "secret1");
        ListView contacts = (ListView) tab.findViewById(R.id.contactListView);
        int row = rowOf(contacts, groupName);
        tapRow(contacts, row);
        SingleGroupInfoActivity info = start(SingleGroupInfoActivity.class, shadowOf(tab).getNextStartedActivity());
        ListView list = (ListView) info.findViewById(R.id.single_per_group_info);
        // More than two cells covers both layouts used here: 4 cells when Alice owns the group and
        // 3 when she is only a member.
        waitFor("members shown", () -> gridCount(list) > 2);
        return info;
    }

    static void clickRow(ListView list, String text) {
        int row = rowContaining(list, text);
        list.performItemClick(null, row, row);
    }

    @Test
    public void serviceGroupAvatarIsChangedFromGallery() throws Exception {
        StubServer.Account me = StubServer.createUser("Alice", "alice@example.com", "secret1");
        int bob = StubServer.createUser("Bob", "bob@example.com", "pw1234").uid;
        // true is the flag that the test name ties to a service group. Bob creates the group and
        // Alice is a member of it.
        StubServer.createGroup(bob, "News", true, me.uid);
        SingleGroupInfoActivity info = openGroupInfo("News");
        ListView list = (ListView) info.findViewById(R.id.single_per_group_info);

        clickRow(list, info.getString(R.string.change_avatar));
        // Item 1 of the avatar dialog fires ACTION_PICK, as the assert below checks.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent pick = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A 100×100 solid red bitmap in the "data" extra acts as the gallery's answer, so the
        // upload has real pixels to send.
        Bitmap picked = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.RED);
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("data", picked));

        // optString yields "" when the key is absent, so the wait ends once the server records any
        // avatar.
        waitFor("avatar uploaded", () -> !onlyGroup(me.uid).optString("avatar").isEmpty());
        assertTrue(StubServer.media(onlyGroup(me.uid).getString("avatar")).length > 0);
    }

    @Test
    public void groupChatOpensFromGroupInfo() throws Exception {
        StubServer.Account me = StubServer.createUser("Alice", "alice@example.com", "secret1");
        int bob = StubServer.createUser("Bob", "bob@example.com", "pw1234").uid;
        int gid = StubServer.createGroup(bob, "Team", false, me.uid);
        SingleGroupInfoActivity info = openGroupInfo("Team");
        ListView list = (ListView) info.findViewById(R.id.single_per_group_info);

        clickFirstButton(list.getAdapter().getView(rowContaining(list,
                info.getString(R.string.someone_profile_send_conversation_message)), null, list));
        Intent chat = shadowOf(info).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        PLTConversation conversation = (PLTConversation) chat.getSerializableExtra("com.elromex.android.activity.EXTRA_CONVERSATION");
        // A group chat lists only the group's id as its participant.
        assertEquals(java.util.Arrays.asList(gid), conversation.getParticipantIds());
    }

    @Test
    public void serviceAccountPostsBroadcastAndMessagesChosenUsersAsTheGroup() throws Exception {
        StubServer.Account me = StubServer.createUser("Alice", "alice@example.com", "secret1");
        int bob = StubServer.createUser("Bob", "bob@example.com", "pw1234").uid;
        int carol = StubServer.createUser("Carol", "carol@example.com", "pw1234").uid;
        StubServer.makeFriends(me.uid, carol);
        int gid = StubServer.createGroup(bob, "News", true, me.uid);
        SingleGroupInfoActivity info = openGroupInfo("News");
        ListView list = (ListView) info.findViewById(R.id.single_per_group_info);

        // Post a text broadcast as the group.
        clickRow(list, info.getString(R.string.virtual_human));
        // Item 1 of the first dialog opens a second dialog. Item 2 of that dialog starts
        // SendTextAndImageActivity.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        Intent post = shadowOf(info).getNextStartedActivity();
        assertEquals(SendTextAndImageActivity.class.getName(), post.getComponent().getClassName());
        SendTextAndImageActivity send = start(SendTextAndImageActivity.class, post);
        ((EditText) send.findViewById(R.id.text_view)).setText("Trail closed today");
        clickRightButton((ActionBarView) send.findViewById(R.id.send_text_image_barview));
        waitFor("broadcast posted", () -> StubServer.broadcasts().contains("Trail closed today"));
        JSONObject broadcast = new JSONArray(StubServer.broadcasts()).getJSONObject(0);
        // The broadcast is stored under the group's id, not under Alice's uid.
        assertEquals(gid, broadcast.getInt("uid"));

        // Message a chosen user as the group.
        clickRow(list, info.getString(R.string.virtual_human));
        // Item 0 of the same dialog leads to the contact picker instead.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        answer(info, SelectContactActivity.class, select -> pick(select, "Carol"));
        // Once the picker's result is handed back, the info screen starts the conversation itself.
        Intent chat = shadowOf(info).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        PLTConversation conversation = (PLTConversation) chat.getSerializableExtra("com.elromex.android.activity.EXTRA_CONVERSATION");
        // The participant order is the chosen user first, then the group.
        assertEquals(java.util.Arrays.asList(carol, gid), conversation.getParticipantIds());
        ConversationActivity talk = start(ConversationActivity.class, chat);
        MessageSendView sendView = (MessageSendView) talk.findViewById(R.id.conversationMessageSendView);
        ChatTestCase.find(sendView, EditText.class).setText("Meeting at noon");
        ChatTestCase.find(sendView, Button.class).performClick();
        waitFor("server holds the message", () -> new JSONArray(StubServer.conversations(carol)).length() == 1);
        // The conversation's server id is needed to look up the messages stored in it.
        int pid = new JSONArray(StubServer.conversations(carol)).getJSONObject(0).getInt("_id");
        JSONObject held = new JSONArray(StubServer.messages(pid)).getJSONObject(0);
        assertEquals("Meeting at noon", held.getString("text"));
        // The server records Alice as the sender of the message.
        assertEquals(me.uid, held.getInt("uid"));
    }

    @Test
    public void memberWhoIsNotTheOwnerCannotRenameHandOverOrRemove() throws Exception {
        StubServer.Account me = StubServer.createUser("Alice", "alice@example.com", "secret1");
        int bob = StubServer.createUser("Bob", "bob@example.com", "pw1234").uid;
        StubServer.createGroup(bob, "Team", false, me.uid);
        SingleGroupInfoActivity info = openGroupInfo("Team");
        ListView list = (ListView) info.findViewById(R.id.single_per_group_info);

        assertEquals(3, gridCount(list)); // Bob, Alice and the add button: no delete button
        // The latest dialog is kept so that, after the clicks, an identity check can show that no
        // new dialog opened.
        android.app.Dialog shownBefore = ShadowDialog.getLatestDialog();
        clickRow(list, "Team");
        clickRow(list, info.getString(R.string.group_holder));
        // Neither the name row nor the holder row started a screen for a member who does not own
        // the group.
        assertEquals(null, shadowOf(info).getNextStartedActivity());
        assertTrue(shownBefore == ShadowDialog.getLatestDialog()); // no hand-over choice offered
        assertTrue(rowContaining(list, info.getString(R.string.quit_group)) >= 0);
        // The server still holds the old name.
        assertEquals("Team", onlyGroup(me.uid).getString("name"));
    }
}
