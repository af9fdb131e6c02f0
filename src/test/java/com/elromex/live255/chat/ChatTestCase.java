package com.elromex.live255.chat;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.elromex.live255.R;
import com.elromex.live255.account.StartAndSignInTest;
import com.elromex.live255.activity.ActivityInTab;
import com.elromex.live255.activity.MainTabActivity;
import com.elromex.live255.fragment.InboxFragment;
import com.elromex.live255.testing.AppTestCase;

import org.junit.After;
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
