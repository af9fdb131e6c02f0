package com.elromex.live255.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;

import com.elromex.live255.R;
import com.elromex.live255.activity.ActivityInTab;
import com.elromex.live255.activity.MainTabActivity;
import com.elromex.live255.activity.StartingActivity;
import com.elromex.live255.model.SimpleMenuItem;
import com.elromex.live255.preference.UserPreference;
import com.elromex.live255.testing.AppTestCase;
import com.elromex.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J5 log out (from settings, forced on 401) and J44 settings: push, save to gallery, about. */
public class SettingsTest extends AppTestCase {

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * The main tabs showing the settings tab (the fourth). Robolectric's TabHost starts no tab
     * activities, so the tab's ActivityInTab is started here with the intent MainTabActivity.addTab
     * gives it, and made the group's current activity, as LocalActivityManager would.
     */
    static MainTabActivity mainTabsOnSettings(Intent mainIntent) {
        ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class, mainIntent);
        Intent tab = new Intent(RuntimeEnvironment.getApplication(), ActivityInTab.class)
                .putExtra("com.elromex.extra.EXTRA_STARTING_FRAGMENT", 3)
                .putExtra(MainTabActivity.EXTRA_TAB_TAG_NAME, "settings");
        ActivityInTab settings = launch(ActivityInTab.class, tab);
        ((ShadowActivityGroup) Shadow.extract(controller.get())).setCurrentActivity(settings);
        MainTabActivity main = controller.setup().get();
        waitFor("settings list", () -> settingsList(main) != null);
        return main;
    }

    static ListView settingsList(MainTabActivity main) {
        return (ListView) main.getCurrentActivity().findViewById(R.id.setting_list);
    }

    /** Taps the row with this title. */
    static void tapRow(MainTabActivity main, String title) {
        ListView list = settingsList(main);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof SimpleMenuItem && title.contentEquals(((SimpleMenuItem) item).getTitle())) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The row view the settings list shows for the first item the predicate picks. */
    static View rowView(MainTabActivity main, Class<?> type) {
        ListView list = settingsList(main);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (type.isInstance(adapter.getItem(i))) {
                return adapter.getView(i, null, list);
            }
        }
        throw new AssertionError("no row of " + type);
    }

    @Test
    public void logOutFromSettingsGoesBackToStartWithNothingStored() {
        StubServer.createUser("Hal", "hal@example.com", "secret1");
        MainTabActivity main = mainTabsOnSettings(StartAndSignInTest.signInToMainTabs("hal@example.com", "secret1"));
        View row = rowView(main, com.elromex.live255.model.ButtonMenuItem.class);
        ((Button) row.findViewById(R.id.row_simple_button)).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(StartingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals("", UserPreference.getUserId(main));
        // The next start shows the sign-in pages instead of signing in again.
        StartingActivity start = launch(StartingActivity.class, next);
        assertEquals(View.VISIBLE, start.findViewById(R.id.startingLoginLinearLayout).getVisibility());
        assertEquals(null, shadowOf(start).getNextStartedActivity());
    }
}
