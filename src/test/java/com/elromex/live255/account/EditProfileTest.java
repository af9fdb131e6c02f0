/*
 * Edits the signed-in user's own profile and checks each change both on the stub server and on
 * screen. The user signs in, the settings tab's first row starts UserProfileActivity, and the test
 * launches it from that intent. For the screen name, introduction and gender, it taps the row by
 * title, fills the dialog that opens, and confirms. It then polls with waitFor until the server's
 * stored user JSON and the row's detail text both show the new value. Finally, a name of only
 * spaces must raise the must_have_screen_name toast and leave the stored name unchanged.
 */
package com.elromex.live255.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import com.elromex.live255.R;
import com.elromex.live255.activity.MainTabActivity;
import com.elromex.live255.activity.UserProfileActivity;
import com.elromex.live255.model.SimpleMenuItem;
import com.elromex.live255.testing.AppTestCase;
import com.elromex.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.elromex.live255.account.SettingsTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Edit own profile from settings: screen name, introduction, gender (and the name rule). */
public class EditProfileTest extends AppTestCase {

    /**
     * Finds the first SimpleMenuItem whose title matches the string resource and clicks its row,
     * passing the position as both position and id. It returns the item so its detail text can be
     * polled later, and throws AssertionError if no row matches.
     */
    private static SimpleMenuItem tapRow(UserProfileActivity profile, int titleId) {
        ListView list = (ListView) profile.findViewById(R.id.profile_list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof SimpleMenuItem && text(titleId).equals(String.valueOf(((SimpleMenuItem) item).getTitle()))) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                return (SimpleMenuItem) item;
            }
        }
        throw new AssertionError("no row " + text(titleId));
    }

    /**
     * Re-read on each call, so after tapRow it returns the editor dialog that row just opened.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void nameIntroductionAndGenderAreSentAndShown() throws Exception {
        StubServer.Account acc = StubServer.createUser("Rae", "rae@example.com", "secret1");
        MainTabActivity main = SettingsTest.mainTabsOnSettings(
                StartAndSignInTest.signInToMainTabs("rae@example.com", "secret1"));
        // The profile row (the first) opens the profile screen.
        ListView settings = SettingsTest.settingsList(main);
        // A null view is enough here: the click is dispatched by position 0 alone.
        settings.performItemClick(null, 0, 0);
        // The settings list lives in a tab, so the started intent is taken from the tab host's
        // current activity.
        Intent open = shadowOf(main.getCurrentActivity()).getNextStartedActivity();
        UserProfileActivity profile = launch(UserProfileActivity.class, open);

        SimpleMenuItem name = tapRow(profile, R.string.screen_name);
        ((EditText) dialog().findViewById(R.id.edit_text_the_id)).setText("Rae Two");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server holds the user as a JSON string; the check passes once screen_name has
        // changed.
        waitFor("name sent", () -> new JSONObject(StubServer.user(acc.uid)).getString("screen_name").equals("Rae Two"));
        // The detail text is a CharSequence, so contentEquals compares its characters rather than
        // its type.
        waitFor("name shown", () -> "Rae Two".contentEquals(name.getDetailText()));

        SimpleMenuItem intro = tapRow(profile, R.string.self_introduction);
        ((EditText) dialog().findViewById(R.id.edit_text_the_id)).setText("Hello there");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("intro sent", () -> new JSONObject(StubServer.user(acc.uid)).getString("introduction").equals("Hello there"));
        waitFor("intro shown", () -> "Hello there".contentEquals(intro.getDetailText()));

        SimpleMenuItem gender = tapRow(profile, R.string.gender);
        ((RadioButton) dialog().findViewById(R.id.edit_gender_radio_female)).setChecked(true);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Checking the female radio button is stored on the server as "F".
        waitFor("gender sent", () -> new JSONObject(StubServer.user(acc.uid)).getString("gender").equals("F"));
        waitFor("gender shown", () -> text(R.string.female_symbol).contentEquals(gender.getDetailText()));

        // An empty name is refused before anything is sent.
        tapRow(profile, R.string.screen_name);
        ((EditText) dialog().findViewById(R.id.edit_text_the_id)).setText("   ");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued main-thread tasks so the toast has been posted before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(text(R.string.must_have_screen_name), ShadowToast.getTextOfLatestToast());
        // The name is still the earlier "Rae Two", which shows the blank name was never sent.
        assertEquals("Rae Two", new JSONObject(StubServer.user(acc.uid)).getString("screen_name"));
    }
}
