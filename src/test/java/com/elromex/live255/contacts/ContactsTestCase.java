package com.elromex.live255.contacts;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.activity.ActivityInTab;
import com.elromex.live255.activity.MainTabActivity;
import com.elromex.live255.activity.SomeoneProfileActivity;
import com.elromex.live255.testing.AppTestCase;
import com.elromex.live255.widget.ActionBarView;
import com.elromex.live255.widget.ContactIndexerView;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.elromex.live255.account.StartAndSignInTest.signInToMainTabs;

/** Shared set-up for the contact and group tests: the contact tab, list rows. */
public abstract class ContactsTestCase extends AppTestCase {

    /** Starts (create, start, resume, visible) the activity an intent names; closed after the test. */
    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return launch(type, intent);
    }

    /** Signs the user in and opens the main tabs with the intent the sign-in sends, showing the contact tab. */
    protected static ActivityInTab openContactTab(String identity, String password) {
        return openContactTab(signInToMainTabs(identity, password));
    }

    /** Opens the main tabs with this intent (the one the sign-in sent) and, once the blocking contact
     *  sync is over, switches to the contact tab. */
    protected static ActivityInTab openContactTab(Intent mainIntent) {
        MainTabActivity main = launch(MainTabActivity.class, mainIntent);
        // The contact sync shows a blocking dialog, so the tab is switched only after it closes.
        waitForContactSync();
        // Tab 1 is the contact tab.
        main.getTabHost().setCurrentTab(1);
        return (ActivityInTab) main.getCurrentActivity();
    }

    /** Signs in and opens the main tabs already on the contact tab, as for a user who is on it when the
     *  poll reports: ContactFragment hears the poll's "contacts updated" notice only while it exists,
     *  so the tab is switched to before the looper runs (and hands on) the first poll's answer. */
    protected static ActivityInTab openOnContactTab(String identity, String password) {
        ActivityController<MainTabActivity> main = build(MainTabActivity.class, signInToMainTabs(identity, password))
                .create().start().postCreate(null).resume();
        // The tab is switched before visible() and before waitForContactSync runs the looper. That
        // way the fragment exists when the first poll's answer arrives.
        main.get().getTabHost().setCurrentTab(1);
        main.visible();
        waitForContactSync();
        return (ActivityInTab) main.get().getCurrentActivity();
    }

    private static void waitForContactSync() {
        // A null dialog means no sync dialog was ever shown. A closed one means the sync finished.
        // Either ends the wait.
        waitFor("contact sync", () -> ShadowDialog.getLatestDialog() == null
                || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Taps a row of the contact tab's list. Opening the tab gives its empty search box the focus (the
     *  TabHost focuses the tab's content), and while it has it a tap only takes the focus away
     *  (ContactFragment's rule), so the user taps the row again. */
    protected static void tapRow(ListView list, int row) {
        // Two parents up is the view that holds the search box. While the box has focus, the first
        // click only clears it.
        if (((View) list.getParent().getParent()).findViewById(R.id.search_contact_input_edit).isFocused()) {
            list.performItemClick(null, row, row);
        }
        list.performItemClick(null, row, row);
    }

    /** Text of the row the list shows at a position: a header's text, a contact's screen name, or else all its texts. */
    protected static String rowText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // Header rows are plain TextViews.
        if (row instanceof TextView) {
            return ((TextView) row).getText().toString();
        }
        // The first id found decides the text, so the order of these ids matters.
        for (int id : new int[] {R.id.contactListViewScreenNameTextView, R.id.user_screen_name, R.id.contact_head_text}) {
            if (row.findViewById(id) != null) {
                return ((TextView) row.findViewById(id)).getText().toString();
            }
        }
        return textsOf(row);
    }

    /** All texts shown inside a view, in order. */
    protected static String textsOf(View view) {
        StringBuilder texts = new StringBuilder();
        collectTexts(view, texts);
        return texts.toString().trim();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view instanceof TextView) {
            // Each text is followed by a space, and textsOf trims the last one.
            texts.append(((TextView) view).getText()).append(' ');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Position of the first row whose text contains the given text, or -1. */
    protected static int rowContaining(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (rowText(list, i).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    protected static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are joined by "|". An empty adapter gives "".
            sb.append(i == 0 ? "" : "|").append(rowText(list, i));
        }
        return sb.toString();
    }

    protected static int rowOf(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // This is an exact match, unlike rowContaining, so "B" finds only the header and not
            // "Bob".
            if (rowText(list, i).equals(text)) {
                return i;
            }
        }
        return -1;
    }

    protected static String indexLetters(ContactIndexerView indexer) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < indexer.getChildCount(); i++) {
            sb.append(((TextView) indexer.getChildAt(i)).getText());
        }
        return sb.toString();
    }

    /** Clicks the right button of a screen's action bar (the button inside its TextImageButton). */
    protected static void clickRightButton(ActionBarView actionBar) {
        clickFirstButton(actionBar.mRightButton);
    }

    /** Clicks the first Button inside a view. */
    protected static void clickFirstButton(View view) {
        firstButton(view).performClick();
    }

    /**
     * The search is depth-first and returns the first Button in child order, or null if there is
     * none.
     */
    private static View firstButton(View view) {
        if (view instanceof Button) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View button = firstButton(((ViewGroup) view).getChildAt(i));
            if (button != null) {
                return button;
            }
        }
        return null;
    }

    /** Profile screen of a user as the app opens it from a broadcast (id only: details come from the server). */
    protected static SomeoneProfileActivity openProfile(int uid) {
        // Only the user id is passed. Everything else on the screen comes from the server.
        return start(SomeoneProfileActivity.class, new Intent()
                .putExtra("com.elromex.live255.activity.SomeoneProfileActivity.EXTAR_USER_ID", uid));
    }
}
