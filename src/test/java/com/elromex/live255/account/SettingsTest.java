/*
 * Drives the main tabs' settings list through Robolectric against a stub server to check log-out,
 * the forced log-out on a 401 reply, the push switch, the save-to-gallery switch and the about
 * box. Each test signs a fresh stub user in through the sign-in helpers of StartAndSignInTest,
 * turns the launched main tabs to the settings tab, then finds rows by adapter item type or title
 * and clicks them as a user would. Outcomes are read from the next started activity, the latest
 * dialog or toast, the stored preferences and the stub server's user record. The Weibo and
 * login-identity tests in the same package reuse several of these static helpers.
 */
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
import com.elromex.live255.activity.MainTabActivity;
import com.elromex.live255.activity.StartingActivity;
import com.elromex.live255.model.SimpleMenuItem;
import com.elromex.live255.model.SimpleSwitchMenuItem;
import com.elromex.live255.preference.GlobalPreference;
import com.elromex.live255.utils.PackageInfoUtils;
import com.elromex.live255.activity.AboutBoxActivity;
import android.widget.TextView;
import com.elromex.live255.preference.UserPreference;
import com.elromex.live255.testing.AppTestCase;
import com.elromex.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log out (from settings, forced on 401) and settings: push, save to gallery, about. */
public class SettingsTest extends AppTestCase {

    /**
     * Resolves a string resource through the Robolectric application, so helpers and lambdas can
     * compare texts without holding an activity.
     */
    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The main tabs switched to the settings tab (the fourth). */
    static MainTabActivity mainTabsOnSettings(Intent mainIntent) {
        MainTabActivity main = launch(MainTabActivity.class, mainIntent);
        main.getTabHost().setCurrentTab(3);
        // The settings tab hosts its own child activity, whose list may not exist right after the
        // tab switch, so the helper polls until the list view can be found instead of reading it
        // at once.
        waitFor("settings list", () -> settingsList(main) != null);
        return main;
    }

    static ListView settingsList(MainTabActivity main) {
        // Looks the list up in the tab's current child activity, not in the main tabs, and yields
        // null until that child has inflated it; mainTabsOnSettings waits on that null.
        return (ListView) main.getCurrentActivity().findViewById(R.id.setting_list);
    }

    /** Taps the row with this title. */
    static void tapRow(MainTabActivity main, String title) {
        ListView list = settingsList(main);
        ListAdapter adapter = list.getAdapter();
        // Scans every adapter position; only SimpleMenuItem rows are compared, by content, so a
        // CharSequence title still matches the String.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof SimpleMenuItem && title.contentEquals(((SimpleMenuItem) item).getTitle())) {
                // Builds a row view for the position and passes the position as both position and
                // id; the first matching row is tapped and any later row with the same title never
                // is.
                list.performItemClick(adapter.getView(i, null, list), i, i);
                return;
            }
        }
        // A missing title fails the test here instead of silently tapping nothing.
        throw new AssertionError("no row " + title);
    }

    /** The row view the settings list shows for the first item the predicate picks. */
    static View rowView(MainTabActivity main, Class<?> type) {
        ListView list = settingsList(main);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches by runtime class, so a subclass of the given type also matches, and the
            // first such row is returned.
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
        // The log-out control is the button inside the first ButtonMenuItem row, pressed directly
        // on the view the adapter built.
        View row = rowView(main, com.elromex.live255.model.ButtonMenuItem.class);
        ((Button) row.findViewById(R.id.row_simple_button)).performClick();
        // Runs the work the click posted on the main looper, so the next activity and the cleared
        // user are in place before they are checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent next = shadowOf((android.app.Activity) main).getNextStartedActivity();
        assertEquals(StartingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // An empty user id is how the stored session reads once the user is logged out.
        assertEquals("", UserPreference.getUserId(main));
        // The next start shows the sign-in pages instead of signing in again.
        StartingActivity start = launch(StartingActivity.class, next);
        // The sign-in layout showing at once, with nothing started, means the start screen found
        // no stored user to sign in with.
        assertEquals(View.VISIBLE, start.findViewById(R.id.startingLoginLinearLayout).getVisibility());
        assertEquals(null, shadowOf(start).getNextStartedActivity());
    }

    /** The main tabs on settings for a new user signed in with an email. */
    static MainTabActivity signedInOnSettings(String name, String email) {
        // Creates the stub user first, because signing in needs the account to exist on the
        // server.
        StubServer.createUser(name, email, "secret1");
        return mainTabsOnSettings(StartAndSignInTest.signInToMainTabs(email, "secret1"));
    }

    @Test
    public void replyWith401AsksToSignInAgainThenLogsOutEachTime() {
        // Twice in one process: after the first forced logout, the next session is forced out too.
        Dialog previous = null;
        for (String email : new String[] {"ida@example.com", "ida2@example.com"}) {
            // A fresh effectively final copy for each pass lets the lambda compare with the dialog
            // left by the previous pass; without it, the first pass's dialog would satisfy the
            // second wait at once.
            Dialog before = previous;
            StubServer.createUser("Ida", email, "secret1");
            Intent mainIntent = StartAndSignInTest.signInToMainTabs(email, "secret1");
            // Revoking after sign-in but before the main tabs launch makes the tabs' first calls
            // fail with 401.
            StubServer.revokeTokens(StubServer.findUser(email));
            // The main tabs' first calls (the contact sync) now answer 401.
            MainTabActivity main = mainTabsOnSettings(mainIntent);
            // Waits for a new, showing AlertDialog whose title is the relogin text, not just any
            // dialog.
            waitFor("relogin dialog", () -> ShadowDialog.getLatestDialog() != before
                    && ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && ShadowDialog.getLatestDialog().isShowing()
                    && text(R.string.Invalid_AccessToken_Relogin).contentEquals(
                            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            previous = dialog;
            // Nothing is started before the user confirms, so the log-out is tied to the dialog's
            // positive button.
            assertEquals(null, shadowOf((android.app.Activity) main).getNextStartedActivity());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(StartingActivity.class.getName(),
                    shadowOf((android.app.Activity) main).getNextStartedActivity().getComponent().getClassName());
            assertEquals("", UserPreference.getUserId(main));
        }
    }

    @Test
    public void pushClientIdIsSentAndPushSwitchesOffAndOn() throws Exception {
        // The launcher start hands the push client id to GexinSdkMsgReceiver; signing in sends it.
        launch(StartingActivity.class, launcherIntent());
        StubServer.createUser("Jo", "jo@example.com", "secret1");
        int uid = StubServer.findUser("jo@example.com");
        Intent mainIntent = StartAndSignInTest.signInToMainTabs("jo@example.com", "secret1");
        // The client id that the launcher start stored in the global preferences must be 32
        // lowercase hex digits.
        String clientId = GlobalPreference.getApnToken(RuntimeEnvironment.getApplication());
        assertTrue(clientId.matches("[0-9a-f]{32}"));
        // The upload happens asynchronously after sign-in, so the server's getui_id field is
        // polled until it equals the stored id.
        waitFor("client id on server", () -> new JSONObject(StubServer.user(uid)).getString("getui_id").equals(clientId));

        MainTabActivity main = mainTabsOnSettings(mainIntent);
        // The first SimpleSwitchMenuItem row holds the push switch, which is on for a new user.
        Switch push = (Switch) rowView(main, SimpleSwitchMenuItem.class).findViewById(R.id.row_simple_switch);
        assertTrue(push.isChecked());
        push.performClick();
        // Turning push off must reach both the server's push flag and the local preference, and
        // each is awaited separately.
        waitFor("push off", () -> !new JSONObject(StubServer.user(uid)).getBoolean("push"));
        waitFor("saved off", () -> !GlobalPreference.getAllowReceiveRemoteMessage(main));

        // The row view is rebuilt from the adapter, so the switch is looked up again to read the
        // state the list now holds.
        push = (Switch) rowView(main, SimpleSwitchMenuItem.class).findViewById(R.id.row_simple_switch);
        assertFalse(push.isChecked());
        push.performClick();
        waitFor("push on", () -> new JSONObject(StubServer.user(uid)).getBoolean("push"));
    }

    @Test
    public void saveVideosToGalleryIsSwitchedInItsDialog() {
        MainTabActivity main = signedInOnSettings("Kim", "kim@example.com");
        // A new user starts with saving to the gallery off.
        assertFalse(GlobalPreference.getSaveAlbum(main));
        tapRow(main, text(R.string.save_video_to_media_library));
        // Tapping the row opens a dialog, and the switch lives in that dialog, not in the list
        // row.
        Dialog dialog = ShadowDialog.getLatestDialog();
        Switch album = (Switch) dialog.findViewById(R.id.albumSettingSwitch);
        assertFalse(album.isChecked());
        album.performClick();
        // Each click writes the preference at once; no wait is needed between the click and the
        // check.
        assertTrue(GlobalPreference.getSaveAlbum(main));
        album.performClick();
        assertFalse(GlobalPreference.getSaveAlbum(main));
    }

    @Test
    public void aboutBoxShowsVersionAndMailsSupport() {
        MainTabActivity main = signedInOnSettings("Lee", "lee@example.com");
        tapRow(main, text(R.string.about));
        // The about row starts its activity from the tab's child activity, so the intent is read
        // from that activity's shadow, not from the main tabs.
        Intent open = shadowOf(main.getCurrentActivity()).getNextStartedActivity();
        AboutBoxActivity about = launch(AboutBoxActivity.class, open);
        // The version line is the version label, one space, then the package's version name.
        assertEquals(text(R.string.yuncai_version) + " " + PackageInfoUtils.appVersionName(),
                ((TextView) about.findViewById(R.id.appVersionTextView)).getText().toString());
        about.findViewById(R.id.aboutBoxtYuncaiEmailAddressTextView).performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        // The tap starts a chooser; the mail intent is its EXTRA_INTENT, whose data is a mailto
        // URI of the support address resource.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:" + text(R.string.yuncai_email_address), mail.getData().toString());
    }
}
