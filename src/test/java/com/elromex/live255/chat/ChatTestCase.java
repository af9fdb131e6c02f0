package com.elromex.live255.chat;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.elromex.live255.R;
import com.elromex.live255.account.StartAndSignInTest;
import com.elromex.live255.activity.ActivityInTab;
import com.elromex.live255.activity.ConversationActivity;
import com.elromex.live255.activity.MainTabActivity;
import com.elromex.live255.widget.ConversationListView;
import com.elromex.live255.fragment.InboxFragment;
import com.elromex.live255.utils.StorageUtils;
import com.elromex.live255.testing.AppTestCase;

import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowTabHost;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Chat tests start from the main tabs as sign-in leaves them. Robolectric's TabHost does not run
 * a tab's activity and puts the tab indicators into the TabHost itself, not its TabWidget, so both are done here as the
 * real TabHost does: the indicators in the order of the tabs, and the inbox tab's ActivityInTab
 * started with the very intent MainTabActivity gives its tab and made the group's current activity.
 */
public abstract class ChatTestCase extends AppTestCase {

    private final List<ActivityController<?>> started = new ArrayList<>();
    protected MainTabActivity tabs;
    protected ActivityInTab inboxTab;

    /**
     * support-v4's LocalBroadcastManager is a static singleton holding the first test's
     * application (Robolectric resets only the framework's statics); each test gets its own. So
     * does the app's storage root, which keeps the first test's directory (and with it the store
     * of the user who had the same id then).
     */
    @Before
    public void freshStatics() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(StorageUtils.class, "sRootDirectory", null);
    }

    /** Signs in through the sign-in screen, then shows the main tabs with the inbox tab. */
    protected MainTabActivity signInToInbox(String identity, String password) {
        Intent main = StartAndSignInTest.signInToMainTabs(identity, password);
        ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class, main);
        started.add(controller);
        tabs = controller.get();
        ShadowActivityGroup group = Shadow.extract(tabs);
        group.setCurrentActivity(tabs);
        controller.create();
        ShadowTabHost host = Shadow.extract(tabs.getTabHost());
        for (String tag : new String[] {"inbox", "contact", "broadcast", "settings"}) {
            View indicator = shadowOf(host.getSpecByTag(tag)).getIndicatorAsView();
            tabs.getTabHost().removeView(indicator);
            tabs.getTabWidget().addView(indicator);
        }
        Intent tabIntent = shadowOf(host.getSpecByTag("inbox")).getContentAsIntent();
        ActivityController<ActivityInTab> tab = Robolectric.buildActivity(ActivityInTab.class, tabIntent);
        started.add(tab);
        inboxTab = tab.setup().get();
        group.setCurrentActivity(inboxTab);
        controller.start().postCreate(null).resume().visible();
        return tabs;
    }

    protected InboxFragment inbox() {
        return (InboxFragment) inboxTab.getSupportFragmentManager().findFragmentById(R.id.layout_container_main);
    }

    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Tracks an activity the test starts so that it is closed after the test. */
    protected <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        started.add(controller);
        return controller.setup().get();
    }

    /** Taps the inbox row at this position and opens the conversation it starts. */
    protected ConversationActivity openFromInbox(int position) {
        InboxFragment inbox = inbox();
        inbox.getListView().performItemClick(row(inbox.getListView(), position), position, position);
        Intent intent = shadowOf(inboxTab).getNextStartedActivity();
        return open(ConversationActivity.class, intent);
    }

    protected static ConversationListView messages(ConversationActivity conversation) {
        return (ConversationListView) conversation.findViewById(R.id.conversationListView);
    }

    /** The row view of a message (the list's position 0 is the pull-to-refresh header). */
    protected static View messageRow(ConversationActivity conversation, int index) {
        ConversationListView list = messages(conversation);
        return row(list, index + list.getHeaderViewsCount());
    }

    protected static int messageCount(ConversationActivity conversation) {
        ConversationListView list = messages(conversation);
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @After
    public void closeActivities() {
        // The main tabs stop the sync service and close the store on destroy, as the app does.
        for (int i = started.size() - 1; i >= 0; i--) {
            ActivityController<?> c = started.get(i);
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished by the app
            }
        }
    }
}
