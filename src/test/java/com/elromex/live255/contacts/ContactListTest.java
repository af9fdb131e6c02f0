/*
 * Tests the contact tab against accounts on the stub server. The first test fills the list with
 * Latin and Chinese names plus a group, checks the row order and the index strip, scrolls by
 * touching the index and filters by a pinyin query. The second goes from the "Add friends" row
 * into user search, finds one user by id, mobile number and name, and adds that user. The third
 * removes a friend by long press and confirmation, then checks both the list and the server.
 */
package com.elromex.live255.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.activity.ActivityInTab;
import com.elromex.live255.activity.SearchContactActivity;
import com.elromex.live255.widget.ContactIndexerView;
import com.elromex.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contact list (sync, pinyin order and index, search), find users and add, remove a friend. */
public class ContactListTest extends ContactsTestCase {

    @Test
    public void contactListShowsSyncedFriendsAndGroupsByPinyinWithIndexAndSearch() throws Exception {
        StubServer.Account me = StubServer.createUser("Alice", "alice@example.com", "secret1");
        // Chinese names are placed by their pinyin: 王五 under W and 张三 under Z.
        int zhang = StubServer.createUser("张三", "zhang@example.com", "pw1234").uid;
        int bob = StubServer.createUser("Bob", "bob@example.com", "pw1234").uid;
        int wang = StubServer.createUser("王五", "wang@example.com", "pw1234").uid;
        int greta = StubServer.createUser("Greta", "greta@example.com", "pw1234").uid; // G: no clash with the group header
        for (int f : new int[] {zhang, bob, wang, greta}) {
            StubServer.makeFriends(me.uid, f);
        }
        for (int i = 0; i < 12; i++) { // enough "Bob n" rows that the Z section starts below the screen
            // Adds "Bob a" through "Bob l" ('a' + 0 to 'a' + 11) with mails bob0 to bob11.
            StubServer.makeFriends(me.uid, StubServer.createUser("Bob " + (char) ('a' + i), "bob" + i + "@example.com", "pw1234").uid);
        }
        // Bob creates the group with Alice as a member, so it shows under the "# Groups" header.
        StubServer.createGroup(bob, "Team", false, me.uid);

        Activity tab = openContactTab("alice@example.com", "secret1");
        ListView list = (ListView) tab.findViewById(R.id.contactListView);
        // Four fixed rows and the groups come first, then one letter header per section with its
        // names sorted under it; Alice herself is listed under A.
        assertEquals("Add friends|New friends|New group|# Groups|Team|A|Alice|B|Bob|Bob a|Bob b|Bob c|Bob d|Bob e|Bob f"
                + "|Bob g|Bob h|Bob i|Bob j|Bob k|Bob l|G|Greta|W|王五|Z|张三", rows(list));
        ContactIndexerView indexer = (ContactIndexerView) tab.findViewById(R.id.contactIndexerView);
        // "$" stands for the top section, then one letter per name section, so Z is child 5: $ 0,
        // A 1, B 2, G 3, W 4, Z 5.
        assertEquals("$ABGWZ", indexLetters(indexer));

        // Touching "Z" on the index strip scrolls the Z section into view.
        View z = indexer.getChildAt(5);
        // One layout frame gives the index children their positions before getY is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // a layout frame
        // The touch falls at the vertical middle of the Z child, with x fixed at 5.
        float y = z.getY() + z.getHeight() / 2f;
        indexer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        int zRow = rowOf(list, "Z");
        // Z is near the end, so the list cannot put it at the top; the test only asks that the B
        // header has scrolled off and the Z row is in view.
        assertTrue(list.getFirstVisiblePosition() > rowOf(list, "B")); // scrolled as far as the list goes
        assertTrue(zRow >= list.getFirstVisiblePosition() && zRow <= list.getLastVisiblePosition());

        // Typing a pinyin part finds the Chinese name.
        ((EditText) tab.findViewById(R.id.search_contact_input_edit)).setText("zhang");
        // The query filters the list to the single match and hides the index strip.
        assertEquals("张三", rows(list));
        assertEquals(View.GONE, indexer.getVisibility());
    }

    @Test
    public void findUsersByIdMobileAndNameThenAddOneAsFriend() {
        StubServer.Account me = StubServer.createUser("Alice", "alice@example.com", "secret1");
        // Bob's sign-in identity is a mobile number, which is what makes a search by number
        // possible.
        int bob = StubServer.createUser("Bobby Tables", "13800000002", "pw1234").uid;
        ActivityInTab tab = openContactTab("alice@example.com", "secret1");
        ListView contacts = (ListView) tab.findViewById(R.id.contactListView);
        // Row 0 is "Add friends"; tapping it starts SearchContactActivity, whose intent is
        // captured and launched here.
        tapRow(contacts, 0);
        Intent searchIntent = shadowOf(tab).getNextStartedActivity();
        assertEquals(SearchContactActivity.class.getName(), searchIntent.getComponent().getClassName());
        SearchContactActivity search = start(SearchContactActivity.class, searchIntent);
        ListView results = (ListView) search.findViewById(R.id.searchContactListView);
        EditText field = (EditText) search.findViewById(R.id.searchContactEditText);

        // The queries are Bob's numeric id, his mobile number and a lowercase part of his name;
        // each must put Bobby Tables first.
        for (String query : new String[] {String.valueOf(bob), "13800000002", "tables"}) {
            field.setText(query);
            // A key-up of ENTER starts the search; the wait below also needs its dialog closed.
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            waitFor("results for " + query, () -> results.getAdapter().getCount() > 0
                    && !ShadowDialog.getLatestDialog().isShowing());
            assertEquals(query, "Bobby Tables", rowText(results, 0));
        }

        // The row is built fresh from the adapter so its add button can be clicked.
        View row = results.getAdapter().getView(0, null, results);
        row.findViewById(R.id.contactListViewAddButton).performClick();
        // The server's user record must list Bob as Alice's only friend.
        waitFor("friend added", () -> StubServer.user(me.uid).contains("\"friends\":[" + bob + "]"));
        waitFor("button shows friend", () -> !ShadowDialog.getLatestDialog().isShowing());
        // The row is built again because the adapter's state changed after the add.
        TextView button = (TextView) results.getAdapter().getView(0, null, results)
                .findViewById(R.id.contactListViewAddButton);
        assertEquals(search.getString(R.string.user_contact_friend_contact_button), button.getText().toString().trim());
    }

    @Test
    public void longPressRemovesFriend() {
        StubServer.Account me = StubServer.createUser("Alice", "alice@example.com", "secret1");
        int bob = StubServer.createUser("Bob", "bob@example.com", "pw1234").uid;
        StubServer.makeFriends(me.uid, bob);
        ActivityInTab tab = openContactTab("alice@example.com", "secret1");
        ListView list = (ListView) tab.findViewById(R.id.contactListView);
        int row = rowOf(list, "Bob");
        // The long-click listener is called directly with no view, and the row index given as both
        // position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("friend removed", () -> rowOf(list, "Bob") == -1);
        assertFalse(StubServer.user(me.uid).contains("\"friends\":[" + bob + "]"));
        // The B header goes too, since Bob was the only B name.
        assertEquals(-1, rowOf(list, "B"));
    }
}
