/*
 * Covers Weibo sign-in and binding, and binding or changing the login email, the mobile and the
 * password from the settings tab, against the stub server and the static Weibo fields sDeviceUid
 * and sDeviceScreenName that identify the account the device signs in with. Tests reuse the
 * settings helpers to reach rows and fill the latest dialog through fillDialog. They then poll the
 * stub server's user JSON and the stored user preferences until both reflect the change. Failure
 * paths check that the server's message is shown as a toast and that neither the server record nor
 * the preferences changed.
 */
package com.elromex.live255.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.activity.MainTabActivity;
import com.elromex.live255.activity.SignInActivity;
import com.elromex.live255.model.SimpleMenuItem;
import com.elromex.live255.preference.UserPreference;
import com.elromex.live255.testing.AppTestCase;
import com.elromex.stubserver.StubServer;
import com.weibo.net.Weibo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.elromex.live255.account.SettingsTest.mainTabsOnSettings;
import static com.elromex.live255.account.SettingsTest.tapRow;
import static com.elromex.live255.account.SettingsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Weibo: sign in, bind, refresh; bind or change the login email / mobile and password. */
public class WeiboAndLoginIdentityTest extends AppTestCase {

    /**
     * Fetches the stub server's current record, found by email, mobile or Weibo uid, so each call
     * sees the latest state.
     */
    private static JSONObject user(String identity) throws Exception {
        return new JSONObject(StubServer.user(StubServer.findUser(identity)));
    }

    /** Presses the Weibo button of the sign-in screen; returns the activity it starts. */
    private static Intent signInWithWeibo() {
        // Opens sign-in through the start screen as a password sign-in would, but presses the
        // Weibo button and types nothing.
        SignInActivity signIn = launch(SignInActivity.class, StartAndSignInTest.openSignInFromStart());
        signIn.findViewById(R.id.signin_weibo).performClick();
        Intent[] next = new Intent[1];
        // Same wait as signInToMainTabs: the first activity the sign-in screen starts is returned.
        waitFor("main tabs", () -> (next[0] = shadowOf(signIn).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Types into the latest (login_mail / login_mobile) dialog and presses OK. */
    private static void fillDialog(int identityId, String identity, int passwordId, int againId,
            String password, String again) {
        // Reads the newest dialog, so it must be called right after the tap that opens it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(android.os.Looper.getMainLooper()).idle();  // its OK button is wired when it shows
        // A null identity leaves the identity field untouched; the password-change dialogs are
        // passed 0 and null because they have no identity field.
        if (identity != null) {
            ((EditText) dialog.findViewById(identityId)).setText(identity);
        }
        ((EditText) dialog.findViewById(passwordId)).setText(password);
        ((EditText) dialog.findViewById(againId)).setText(again);
        // Presses OK without idling, so the caller either waits for the server's effect or checks
        // a toast raised during the click.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Finds the row by title as tapRow does, but returns the adapter item's detail text instead of
     * tapping it.
     */
    private static String rowDetail(MainTabActivity main, String title) {
        android.widget.ListAdapter adapter = SettingsTest.settingsList(main).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof SimpleMenuItem && title.contentEquals(((SimpleMenuItem) item).getTitle())) {
                // String.valueOf turns a null detail into the text null, so an unset detail fails
                // the comparison instead of throwing.
                return String.valueOf(((SimpleMenuItem) item).getDetailText());
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void signInWithWeiboOpensMainTabsAndBindsAnEmailInSettings() throws Exception {
        Intent main = signInWithWeibo();
        assertEquals(MainTabActivity.class.getName(), main.getComponent().getClassName());
        // Weibo sign-in created a stub user that is found by the device uid and carries the device
        // screen name.
        JSONObject weiboUser = user(Weibo.sDeviceUid);
        assertEquals(Weibo.sDeviceScreenName, weiboUser.getString("screen_name"));
        assertTrue(Weibo.getInstance().isSessionValid());

        // A Weibo user has no login email; the email row binds one with a password.
        MainTabActivity tabs = mainTabsOnSettings(main);
        tapRow(tabs, text(R.string.login_email));
        // Email, password and repeat agree, so the bind request is sent.
        fillDialog(R.id.login_email, "weibo.user@example.com", R.id.new_password, R.id.new_password_again,
                "secret9", "secret9");
        waitFor("email bound", () -> user(Weibo.sDeviceUid).getString("email").equals("weibo.user@example.com"));
        // The bind also sets the password that was entered in the dialog.
        assertEquals("secret9", user(Weibo.sDeviceUid).getString("password"));
        // The preference changes only after the server reply, so it is awaited before the row's
        // detail is read.
        waitFor("row shows it", () -> "weibo.user@example.com".equals(UserPreference.getLoginMail(tabs)));
        assertEquals("weibo.user@example.com", rowDetail(tabs, text(R.string.login_email)));
    }

    @Test
    public void changePasswordOfEmailLoginRefusesTwoDifferentEntries() throws Exception {
        StubServer.createUser("Max", "max@example.com", "secret1");
        MainTabActivity tabs = mainTabsOnSettings(StartAndSignInTest.signInToMainTabs("max@example.com", "secret1"));
        tapRow(tabs, text(R.string.change_password));
        // The change-password dialog of an email login uses the new_password fields and has no
        // identity field.
        fillDialog(0, null, R.id.new_password, R.id.new_password_again, "newpass1", "newpass1");
        waitFor("password changed", () -> user("max@example.com").getString("password").equals("newpass1"));
        // Two different entries are refused before anything is sent.
        tapRow(tabs, text(R.string.change_password));
        fillDialog(0, null, R.id.new_password, R.id.new_password_again, "newpass2", "newpass3");
        // The toast is read at once because the mismatch is caught in the dialog; the server still
        // holds the first new password.
        assertEquals(text(R.string.repeat_password_diff_password), ShadowToast.getTextOfLatestToast());
        assertEquals("newpass1", user("max@example.com").getString("password"));
    }

    @Test
    public void changePasswordOfMobileLogin() throws Exception {
        StubServer.createUser("Ned", "13800000005", "secret1");
        MainTabActivity tabs = mainTabsOnSettings(StartAndSignInTest.signInToMainTabs("13800000005", "secret1"));
        // For a mobile login, the change-password row shows the mobile number as its detail.
        assertEquals("13800000005", rowDetail(tabs, text(R.string.change_password)));
        tapRow(tabs, text(R.string.change_password));
        // The mobile login's dialog uses its own pair of password fields.
        fillDialog(0, null, R.id.moblie_new_password, R.id.moblie_new_password_again, "newpass4", "newpass4");
        waitFor("password changed", () -> user("13800000005").getString("password").equals("newpass4"));
    }

    @Test
    public void bindingAnEmailTakenByAnotherUserShowsTheServerMessage() throws Exception {
        StubServer.createUser("Owner", "taken@example.com", "secret1");
        MainTabActivity tabs = mainTabsOnSettings(signInWithWeibo());
        tapRow(tabs, text(R.string.login_email));
        fillDialog(R.id.login_email, "taken@example.com", R.id.new_password, R.id.new_password_again,
                "secret9", "secret9");
        waitFor("toast", () -> ShadowToast.getLatestToast() != null);
        // The server's message is shown as sent, and the refused bind leaves the email empty both
        // on the server and in the preferences.
        assertEquals("this email is bound to another user", ShadowToast.getTextOfLatestToast());
        assertEquals("", user(Weibo.sDeviceUid).getString("email"));
        assertEquals("", UserPreference.getLoginMail(tabs));
    }

    @Test
    public void bindWeiboInSettingsThenRefreshItsToken() throws Exception {
        StubServer.createUser("Oli", "oli@example.com", "secret1");
        MainTabActivity tabs = mainTabsOnSettings(StartAndSignInTest.signInToMainTabs("oli@example.com", "secret1"));
        tapRow(tabs, text(R.string.sina_weibo));
        // The Weibo row opens a dialog whose switch shows whether Weibo is bound; for a password
        // user it starts off.
        Dialog bind = ShadowDialog.getLatestDialog();
        CompoundButton bindSwitch = (CompoundButton) bind.findViewById(R.id.bind_weibo_switch);
        assertFalse(bindSwitch.isChecked());
        bindSwitch.performClick();
        // Binding stores the device uid on the server, then the uid and screen name in the
        // preferences, so each is awaited in turn.
        waitFor("weibo bound", () -> user("oli@example.com").getString("weibo_id").equals(Weibo.sDeviceUid));
        waitFor("stored", () -> Weibo.sDeviceUid.equals(UserPreference.getWeiboUid(tabs)));
        assertEquals(Weibo.sDeviceScreenName, UserPreference.getWeiboScreenName(tabs));
        assertTrue(bindSwitch.isChecked());

        // The token expires: the row now offers to refresh it, and the refresh stores a new one.
        Weibo.getInstance().getAccessToken().setExpiresIn(1L);
        // The old token is kept so the wait can tell when a different one has been stored.
        String oldToken = UserPreference.getWeiboToken(tabs);
        // With the token expired, tapping the row opens a dialog whose text says so and which
        // offers the refresh button.
        tapRow(tabs, text(R.string.sina_weibo));
        Dialog refresh = ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.weibo_accessToken_expired),
                ((TextView) refresh.findViewById(R.id.sina_weibo_text)).getText().toString());
        refresh.findViewById(R.id.refresh_weibo_button).performClick();
        waitFor("new token", () -> !oldToken.equals(UserPreference.getWeiboToken(tabs)));
        assertTrue(Weibo.getInstance().isSessionValid());
    }

    @Test
    public void bindingAWeiboAccountOfAnotherUserFallsBackOff() throws Exception {
        // The device's Weibo account signs in (and so gets its own user), then logs out.
        MainTabActivity weiboTabs = mainTabsOnSettings(signInWithWeibo());
        // Presses the log-out button of the Weibo session, as in the settings log-out test.
        SettingsTest.rowView(weiboTabs, com.elromex.live255.model.ButtonMenuItem.class)
                .findViewById(R.id.row_simple_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        closeActivities(); // the first session's replies land and its screens close before the next sign-in
        StubServer.createUser("Pat", "pat@example.com", "secret1");
        MainTabActivity tabs = mainTabsOnSettings(StartAndSignInTest.signInToMainTabs("pat@example.com", "secret1"));
        // The device's Weibo account already belongs to the Weibo user, so binding it to this user
        // is refused: the toast carries the server's message and the switch goes back off.
        tapRow(tabs, text(R.string.sina_weibo));
        CompoundButton bindSwitch = (CompoundButton) ShadowDialog.getLatestDialog().findViewById(R.id.bind_weibo_switch);
        bindSwitch.performClick();
        waitFor("toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals("this weibo account is bound to another user", ShadowToast.getTextOfLatestToast());
        assertFalse(bindSwitch.isChecked());
        assertEquals("", user("pat@example.com").getString("weibo_id"));
        // Nothing was stored locally for the refused bind.
        assertEquals("", UserPreference.getWeiboUid(tabs));
    }
}
