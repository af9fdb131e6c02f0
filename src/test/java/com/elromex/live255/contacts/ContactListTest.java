package com.elromex.live255.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.elromex.libbridge.ContactModel;
import com.elromex.live255.R;
import com.elromex.live255.activity.ActivityInTab;
import com.elromex.live255.activity.MainTabActivity;
import com.elromex.live255.activity.SearchContactActivity;
import com.elromex.live255.service.NativeLibInitializer;
import com.elromex.live255.testing.AppTestCase;
import com.elromex.live255.widget.ContactIndexerView;
import com.elromex.stubserver.StubServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

import static com.elromex.live255.account.StartAndSignInTest.signInToMainTabs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J35 contact list (sync, pinyin order and index, search), J36 find users and add, J38 remove a friend. */
public class ContactListTest extends AppTestCase {

    /** Activities this test started; destroyed afterwards so their receivers (the local broadcast
     *  manager is per process) and the open store do not reach into the next test. */
    static final List<ActivityController<?>> STARTED = new ArrayList<>();

    @Before
    public void freshProcessState() throws Exception {
        // The store, the contact model and the local broadcast manager (which keeps the application
        // context it was first made with) are per process; start every test as a fresh process does.
        NativeLibInitializer.terminate();
        ContactModel.close();
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void destroyActivities() {
        for (int i = STARTED.size() - 1; i >= 0; i--) {
            STARTED.get(i).pause().stop().destroy();
        }
        STARTED.clear();
    }

    /** Starts (create, start, resume, visible) the activity an intent names; destroyed after the test. */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        STARTED.add(controller);
        return controller.setup().get();
    }

    /**
     * Signs the user in and opens the main tabs with the intent the sign-in sends, showing the contact tab.
     * Robolectric's ShadowTabHost neither starts tab activities nor puts the indicators into the TabWidget:
     * the contact tab's ActivityInTab is started here with the intent MainTabActivity.addTab gives it, as
     * the tabs' current activity, and the indicators are moved into the widget as TabHost.addTab puts them.
     */
    static ActivityInTab openContactTab(String identity, String password) {
        Intent mainIntent = signInToMainTabs(identity, password);
        ActivityController<MainTabActivity> main = Robolectric.buildActivity(MainTabActivity.class, mainIntent);
        Intent tabIntent = new Intent(main.get(), ActivityInTab.class)
                .putExtra("com.elromex.extra.EXTRA_STARTING_FRAGMENT", 1)
                .putExtra(MainTabActivity.EXTRA_TAB_TAG_NAME, "contact");
        ActivityController<ActivityInTab> tab = Robolectric.buildActivity(ActivityInTab.class, tabIntent);
        STARTED.add(main);
        STARTED.add(tab);
        ((ShadowActivityGroup) Shadow.extract(main.get())).setCurrentActivity(tab.get());
        main.setup();
        TabHost tabs = main.get().getTabHost();
        for (String tag : new String[] {"inbox", "contact", "broadcast", "settings"}) {
            TabHost.TabSpec spec = ((ShadowTabHost) Shadow.extract(tabs)).getSpecByTag(tag);
            View indicator = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getIndicatorAsView();
            tabs.removeView(indicator);
            tabs.getTabWidget().addView(indicator);
        }
        tab.setup();
        waitFor("contact sync", () -> ShadowDialog.getLatestDialog() == null
                || !ShadowDialog.getLatestDialog().isShowing());
        return tab.get();
    }

    /** Text of the row the list shows at a position (its screen name, or the header text). */
    static String rowText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        if (row instanceof TextView) {
            return ((TextView) row).getText().toString();
        }
        TextView name = (TextView) row.findViewById(R.id.contactListViewScreenNameTextView);
        if (name == null) {
            name = (TextView) row.findViewById(R.id.user_screen_name);
        }
        if (name == null) {
            name = (TextView) row.findViewById(R.id.contact_head_text);
        }
        return name.getText().toString();
    }

    static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            sb.append(i == 0 ? "" : "|").append(rowText(list, i));
        }
        return sb.toString();
    }

    static int rowOf(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (rowText(list, i).equals(text)) {
                return i;
            }
        }
        return -1;
    }

    static String indexLetters(ContactIndexerView indexer) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < indexer.getChildCount(); i++) {
            sb.append(((TextView) indexer.getChildAt(i)).getText());
        }
        return sb.toString();
    }

    @Test
    public void contactListShowsSyncedFriendsAndGroupsByPinyinWithIndexAndSearch() throws Exception {
        StubServer.Account me = StubServer.createUser("Alice", "alice@example.com", "secret1");
        int zhang = StubServer.createUser("张三", "zhang@example.com", "pw1234").uid;
        int bob = StubServer.createUser("Bob", "bob@example.com", "pw1234").uid;
        int wang = StubServer.createUser("王五", "wang@example.com", "pw1234").uid;
        for (int f : new int[] {zhang, bob, wang}) {
            StubServer.makeFriends(me.uid, f);
        }
        StubServer.createGroup(bob, "Team", false, me.uid);

        Activity tab = openContactTab("alice@example.com", "secret1");
        ListView list = (ListView) tab.findViewById(R.id.contactListView);
        assertEquals("Add friends|New friends|New group|Groups|Team|A|Alice|B|Bob|W|王五|Z|张三", rows(list));
        ContactIndexerView indexer = (ContactIndexerView) tab.findViewById(R.id.contactIndexerView);
        assertEquals("$ABWZ", indexLetters(indexer));

        // Typing a pinyin part finds the Chinese name.
        ((EditText) tab.findViewById(R.id.search_contact_input_edit)).setText("zhang");
        assertEquals("张三", rows(list));
        assertEquals(View.GONE, indexer.getVisibility());
    }

    @Test
    public void findUsersByIdMobileAndNameThenAddOneAsFriend() {
        StubServer.Account me = StubServer.createUser("Alice", "alice@example.com", "secret1");
        int bob = StubServer.createUser("Bobby Tables", "13800000002", "pw1234").uid;
        ActivityInTab tab = openContactTab("alice@example.com", "secret1");
        ListView contacts = (ListView) tab.findViewById(R.id.contactListView);
        contacts.performItemClick(null, 0, 0);
        Intent searchIntent = shadowOf(tab).getNextStartedActivity();
        SearchContactActivity search = start(SearchContactActivity.class, searchIntent);
        ListView results = (ListView) search.findViewById(R.id.searchContactListView);
        EditText field = (EditText) search.findViewById(R.id.searchContactEditText);

        for (String query : new String[] {String.valueOf(bob), "13800000002", "tables"}) {
            field.setText(query);
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            waitFor("results for " + query, () -> results.getAdapter().getCount() > 0
                    && !ShadowDialog.getLatestDialog().isShowing());
            assertEquals(query, "Bobby Tables", rowText(results, 0));
        }

        View row = results.getAdapter().getView(0, null, results);
        row.findViewById(R.id.contactListViewAddButton).performClick();
        waitFor("friend added", () -> StubServer.user(me.uid).contains("\"friends\":[" + bob + "]"));
        waitFor("button shows friend", () -> !ShadowDialog.getLatestDialog().isShowing());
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
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("friend removed", () -> rowOf(list, "Bob") == -1);
        assertFalse(StubServer.user(me.uid).contains("\"friends\":[" + bob + "]"));
        assertEquals(-1, rowOf(list, "B"));
    }
}
