/*
 * Tests the rules the contact screens depend on. The first test checks PinYin keys and how letter
 * runs are built from a sorted friend list, and how they shrink when a name is removed. The second
 * fills the contact store through sign-in, a group and a blacklist action, reopens the tab and
 * reads the store back field by field. The last two follow failure branches: a search that finds
 * nobody, and creating a group with no members.
 */
package com.elromex.live255.contacts;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.elromex.libbridge.ContactModel;
import com.elromex.live255.R;
import com.elromex.live255.activity.ActivityInTab;
import com.elromex.live255.activity.CreateGroupActivity;
import com.elromex.live255.activity.SearchContactActivity;
import com.elromex.live255.activity.SomeoneProfileActivity;
import com.elromex.live255.utils.ContactIndexerUtils;
import com.elromex.live255.utils.PinYin;
import com.elromex.live255.widget.ActionBarView;
import com.elromex.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static com.elromex.live255.account.StartAndSignInTest.signInToMainTabs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Rules the contact jobs rest on: pinyin keys and index runs, the contact store read back, failure branches. */
public class ContactRulesTest extends ContactsTestCase {

    /**
     * Builds a friend with a screen name and its PinYin key, the two fields the indexer reads.
     */
    private static ContactModel.FriendItem friend(String name) {
        ContactModel.FriendItem item = new ContactModel.FriendItem();
        item.setScreenName(name);
        item.setPinyinScreenName(PinYin.getPinYin(name));
        return item;
    }

    /**
     * Formats each run as letter, begin, dash, end, for example "a1-2", separated by spaces.
     */
    private static String runs(ArrayList<ContactIndexerUtils.LetterIndexer> indexers) {
        StringBuilder sb = new StringBuilder();
        for (ContactIndexerUtils.LetterIndexer indexer : indexers) {
            sb.append((char) indexer.getLetter()).append(indexer.getBegin()).append('-').append(indexer.getEnd()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void pinyinKeysGroupChineseAndLatinNamesUnderOneLetterAndRemovalShrinksTheRun() {
        // Chinese becomes joined lowercase pinyin, Latin is lowercased with its spaces kept, mixed
        // text is joined ("李雷X" gives "lileix"), and null gives an empty key.
        assertEquals("zhangsan", PinYin.getPinYin("张三"));
        assertEquals("bob li", PinYin.getPinYin("Bob Li"));
        assertEquals("lileix", PinYin.getPinYin("李雷X"));
        assertEquals("", PinYin.getPinYin(null));

        // Sorted keys: a non-letter name first, then "bo", "bob li" and "bai" (白) under one b run.
        ArrayList<ContactModel.FriendItem> friends = new ArrayList<>();
        // Their keys "42", "anna", "bai", "bob li" and "zhou" are already in sorted order.
        for (String name : new String[] {"42", "Anna", "白", "Bob Li", "周"}) {
            friends.add(friend(name));
        }
        ArrayList<ContactIndexerUtils.LetterIndexer> indexers = new ArrayList<>();
        ContactIndexerUtils.buildFriendLetterIndexers(friends, indexers);
        // Ends are exclusive, so each run begins where the previous one ended: "42" under '*' 0-1,
        // anna 1-2, bai and bob li 2-4, zhou 4-5.
        assertEquals("*0-1 a1-2 b2-4 z4-5", runs(indexers));

        // Removing "anna" drops its run and shifts each later run down by one: b 1-3, z 3-4.
        ContactIndexerUtils.rebuildFriendLetterIndexers(indexers, "anna");
        assertEquals("*0-1 b1-3 z3-4", runs(indexers));
    }

    @Test
    public void contactStoreGivesBackFriendsGroupsAndBlacklistAfterRestart() {
        StubServer.Account me = StubServer.createUser("Alice", "alice@example.com", "secret1");
        int zhang = StubServer.createUser("张三", "13800000003", "pw1234").uid;
        int dan = StubServer.createUser("Dan", "dan@example.com", "pw1234").uid;
        int carol = StubServer.createUser("Carol", "carol@example.com", "pw1234").uid;
        StubServer.makeFriends(me.uid, zhang);
        StubServer.makeFriends(me.uid, dan);
        // Zhang creates the group "News" with Alice as a member; the true flag reads back below as
        // isServiceAccount.
        int gid = StubServer.createGroup(zhang, "News", true, me.uid);
        Intent mainIntent = signInToMainTabs("alice@example.com", "secret1");
        openContactTab(mainIntent);
        SomeoneProfileActivity profile = openProfile(dan);
        // The profile's right button opens a list dialog, and its first item blacklists Dan, as
        // the server check confirms.
        clickRightButton((ActionBarView) profile.findViewById(R.id.someoneProfileActionBarView));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        waitFor("blacklisted", () -> StubServer.user(me.uid).contains("\"blacklist\":[" + dan + "]"));

        // Leave the app; a friend added on the server meanwhile only comes with the next sync.
        closeActivities();
        // Carol is made a friend only on the server while the app is closed.
        StubServer.makeFriends(me.uid, carol);
        // The tab reopens with the intent from the first sign-in, without signing in again.
        ActivityInTab tab = openContactTab(mainIntent);
        ListView list = (ListView) tab.findViewById(R.id.contactListView);
        // Neither Carol nor the blacklisted Dan is listed.
        assertEquals("Add friends|New friends|New group|# Groups|News|A|Alice|Z|张三", rows(list));

        ContactModel.ContactList contacts = ContactModel.getContactList();
        ContactModel.FriendItem friend = contacts.getFriendItem(1);
        assertEquals(String.valueOf(zhang), friend.getFriendId());
        assertEquals("zhangsan", friend.getPinyinScreenName());
        ContactModel.ContactGroupItem group = contacts.getGroupItem(0);
        assertEquals(gid, group.getGroupId());
        assertEquals(zhang, group.getCreatorId());
        assertEquals(true, group.isServiceAccount());
        // Two members, the creator and Alice, with Alice at index 1.
        assertEquals(2, group.getMembersCount());
        assertEquals(me.uid, group.getMemberId(1));
        ContactModel.BlackList blacklist = ContactModel.getBlackList();
        // The blacklist holds only Dan, stored with his id and screen name.
        assertEquals(1, blacklist.getBlackItemsCount());
        assertEquals(String.valueOf(dan), blacklist.getBlackItem(0).getBlackId());
        assertEquals("Dan", blacklist.getBlackItem(0).getScreenName());
    }

    @Test
    public void searchFindingNobodyClosesTheWaitAndSaysSo() {
        StubServer.createUser("Alice", "alice@example.com", "secret1");
        openContactTab("alice@example.com", "secret1");
        // The search screen is opened directly with an empty intent.
        SearchContactActivity search = start(SearchContactActivity.class, new Intent());
        EditText field = (EditText) search.findViewById(R.id.searchContactEditText);
        field.setText("nobody");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitFor("wait closed", () -> !ShadowDialog.getLatestDialog().isShowing());
        // No match closes the wait dialog, shows the "nothing found" toast and leaves the result
        // list empty.
        assertEquals(search.getString(R.string.search_contact_search_nothing), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) search.findViewById(R.id.searchContactListView)).getAdapter().getCount());
    }

    @Test
    public void groupWithoutMembersIsNotCreated() {
        StubServer.Account me = StubServer.createUser("Alice", "alice@example.com", "secret1");
        openContactTab("alice@example.com", "secret1");
        CreateGroupActivity create = start(CreateGroupActivity.class, new Intent());
        // The right button is pressed with no member chosen.
        clickRightButton((ActionBarView) create.findViewById(R.id.createGroupActionBarView));
        assertEquals(create.getString(R.string.no_contact_group_member), ShadowToast.getTextOfLatestToast());
        // The screen stays open, sets no result, and the server records no group.
        assertFalse(create.isFinishing());
        assertNull(shadowOf(create).getResultIntent());
        assertEquals("[]", StubServer.groups(me.uid));
    }
}
