package com.elromex.live255.contacts;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.elromex.libbridge.ContactModel;
import com.elromex.live255.R;
import com.elromex.live255.activity.ActivityInTab;
import com.elromex.live255.activity.MainTabActivity;
import com.elromex.live255.activity.SomeoneProfileActivity;
import com.elromex.live255.service.NativeLibInitializer;
import com.elromex.live255.utils.StorageUtils;
import com.elromex.live255.testing.AppTestCase;
import com.elromex.live255.widget.ActionBarView;
import com.elromex.live255.widget.ContactIndexerView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

import static com.elromex.live255.account.StartAndSignInTest.signInToMainTabs;

/** Shared set-up for the contact and group tests: a fresh process state, the contact tab, list rows. */
public abstract class ContactsTestCase extends AppTestCase {

    /** Activities this test started; destroyed afterwards so their receivers (the local broadcast
     *  manager is per process) and the open store do not reach into the next test. */
    private static final List<ActivityController<?>> STARTED = new ArrayList<>();

    @Before
    public void freshProcessState() throws Exception {
        // The store, the contact model, the local broadcast manager (which keeps the application
        // context it was first made with) and the storage root (which keeps the first test's folder,
        // so the store's users and new friends would outlive a test) are per process; start every
        // test as a fresh install does.
        NativeLibInitializer.terminate();
        ContactModel.close();
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field root = StorageUtils.class.getDeclaredField("sRootDirectory");
        root.setAccessible(true);
        root.set(null, null);
    }

    /** Destroys every activity started so far, last first (as leaving the app does). */
    @After
    public void destroyActivities() {
        // Clean-up only: an activity the test already closed, or one a failed test left half started,
        // may refuse a step; its destroy (which unregisters the receivers) is still tried.
        for (int i = STARTED.size() - 1; i >= 0; i--) {
            try {
                STARTED.get(i).pause().stop();
            } catch (RuntimeException e) {
                // already paused or stopped
            }
            try {
                STARTED.get(i).destroy();
            } catch (RuntimeException e) {
                // already destroyed
            }
        }
        STARTED.clear();
    }

    /** Starts (create, start, resume, visible) the activity an intent names; destroyed after the test. */
    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        controller.setup();
        STARTED.add(controller);
        return controller.get();
    }

    /**
     * Signs the user in and opens the main tabs with the intent the sign-in sends, showing the contact tab.
     * Robolectric's ShadowTabHost neither starts tab activities nor puts the indicators into the TabWidget:
     * the contact tab's ActivityInTab is started here with the intent MainTabActivity.addTab gives it, as
     * the tabs' current activity, and the indicators are moved into the widget as TabHost.addTab puts them.
     */
    protected static ActivityInTab openContactTab(String identity, String password) {
        return openContactTab(signInToMainTabs(identity, password));
    }

    /** Opens the main tabs with this intent (the one the sign-in sent), showing the contact tab. */
    protected static ActivityInTab openContactTab(Intent mainIntent) {
        ActivityController<MainTabActivity> main = Robolectric.buildActivity(MainTabActivity.class, mainIntent);
        Intent tabIntent = new Intent(main.get(), ActivityInTab.class)
                .putExtra("com.elromex.extra.EXTRA_STARTING_FRAGMENT", 1)
                .putExtra(MainTabActivity.EXTRA_TAB_TAG_NAME, "contact");
        ActivityController<ActivityInTab> tab = Robolectric.buildActivity(ActivityInTab.class, tabIntent);
        ((ShadowActivityGroup) Shadow.extract(main.get())).setCurrentActivity(tab.get());
        main.create();
        TabHost tabs = main.get().getTabHost();
        for (String tag : new String[] {"inbox", "contact", "broadcast", "settings"}) {
            TabHost.TabSpec spec = ((ShadowTabHost) Shadow.extract(tabs)).getSpecByTag(tag);
            View indicator = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getIndicatorAsView();
            tabs.removeView(indicator);
            tabs.getTabWidget().addView(indicator);
        }
        // As in a device's TabHost, the tab is created (and its fragment registers its receivers)
        // while the main tabs are being created, before the first poll's answer is handled; the
        // user can switch to it once the blocking contact sync is over.
        tab.create().start();
        main.start().postCreate(null).resume().visible();
        STARTED.add(main);
        waitFor("contact sync", () -> ShadowDialog.getLatestDialog() == null
                || !ShadowDialog.getLatestDialog().isShowing());
        tab.postCreate(null).resume().visible();
        STARTED.add(tab);
        return tab.get();
    }

    /** Text of the row the list shows at a position: a header's text, a contact's screen name, or else all its texts. */
    protected static String rowText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        if (row instanceof TextView) {
            return ((TextView) row).getText().toString();
        }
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
            sb.append(i == 0 ? "" : "|").append(rowText(list, i));
        }
        return sb.toString();
    }

    protected static int rowOf(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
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
        return start(SomeoneProfileActivity.class, new Intent()
                .putExtra("com.elromex.live255.activity.SomeoneProfileActivity.EXTAR_USER_ID", uid));
    }
}
