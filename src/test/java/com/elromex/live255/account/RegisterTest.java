/*
 * Tests registration through the sign-in screen's right action-bar button, with the stub server
 * standing in for the backend. register fills the four fields and presses the register bar's right
 * button. next then polls for the activity started afterwards. An email account goes straight to
 * the main tabs. A mobile number goes to the promote screen, where one button first requests
 * activation and, once the account is active, signs in. Server replies 412 and 400 fall back to a
 * login whose outcome decides between the main tabs and a toast. The form checks must toast before
 * anything reaches the server.
 */
package com.elromex.live255.account;

import android.content.Intent;
import android.widget.EditText;

import com.elromex.live255.R;
import com.elromex.live255.activity.MainTabActivity;
import com.elromex.live255.activity.RegisterActivity;
import com.elromex.live255.activity.RegisterPromoteActivity;
import com.elromex.live255.activity.SignInActivity;
import com.elromex.live255.testing.AppTestCase;
import com.elromex.live255.widget.ActionBarView;
import com.elromex.live255.widget.TextImageButton;
import com.elromex.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register, activate a mobile account, and the fallbacks on replies 400 / 412. */
public class RegisterTest extends AppTestCase {

    /**
     * Resolves a string resource through the Robolectric application, so expected toasts match
     * whatever the app shows.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Presses an action bar button (its inner Button takes the clicks). */
    static void tap(TextImageButton button) {
        // Clicking the TextImageButton itself would not reach the handler, so its first child is
        // clicked.
        button.getChildAt(0).performClick();
    }

    /** Opens the register screen from sign-in's right button, fills it in and presses next. */
    private static RegisterActivity register(String identity, String name, String password, String again) {
        SignInActivity signIn = launch(SignInActivity.class, StartAndSignInTest.openSignInFromStart());
        // The sign-in screen's right action-bar button starts the register screen, which is then
        // launched from that intent.
        tap(((ActionBarView) signIn.findViewById(R.id.signInActionBarView)).mRightButton);
        Intent open = shadowOf(signIn).getNextStartedActivity();
        RegisterActivity reg = launch(RegisterActivity.class, open);
        ((EditText) reg.findViewById(R.id.register_email_mobile)).setText(identity);
        ((EditText) reg.findViewById(R.id.register_screen_name)).setText(name);
        ((EditText) reg.findViewById(R.id.register_password)).setText(password);
        ((EditText) reg.findViewById(R.id.register_password_again)).setText(again);
        tap(((ActionBarView) reg.findViewById(R.id.registerActionBarView)).mRightButton);
        return reg;
    }

    private static Intent next(RegisterActivity reg) {
        final Intent[] next = new Intent[1];
        // The next activity is started after the server replies, so it is polled for rather than
        // read at once.
        waitFor("next screen", () -> (next[0] = shadowOf(reg).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void registerWithEmailOpensMainTabs() throws Exception {
        RegisterActivity reg = register("dave@example.com", "Dave", "secret4", "secret4");
        assertEquals(MainTabActivity.class.getName(), next(reg).getComponent().getClassName());
        // findUser gives the stub server's user id for an email or mobile number; 0 means no such
        // user.
        JSONObject user = new JSONObject(StubServer.user(StubServer.findUser("dave@example.com")));
        assertEquals("Dave", user.getString("screen_name"));
        // The stub's record keeps the password as sent, showing the form's password reached the
        // server.
        assertEquals("secret4", user.getString("password"));
    }

    @Test
    public void mobileAccountIsActivatedFromThePromoteScreenThenSignsIn() {
        // A mobile number, unlike an email, leads to the promote screen instead of the main tabs.
        RegisterActivity reg = register("13800000002", "Erin", "secret5", "secret5");
        Intent promoteIntent = next(reg);
        assertEquals(RegisterPromoteActivity.class.getName(), promoteIntent.getComponent().getClassName());

        RegisterPromoteActivity promote = launch(RegisterPromoteActivity.class, promoteIntent);
        // Not active yet: the button asks for activation again and says so.
        promote.findViewById(R.id.reactive_button).performClick();
        waitFor("activation asked", () -> promote.findViewById(R.id.alert_promote_textview)
                .getVisibility() == android.view.View.VISIBLE);
        // While the account is inactive, the button starts nothing.
        assertNull(shadowOf(promote).getNextStartedActivity());
        // Waits until the stub server marks the account activated, so the next press can sign in.
        waitFor("activated", () -> StubServer.user(StubServer.findUser("13800000002"))
                .contains("\"activated\":true"));

        // Now active: the same button signs in.
        promote.findViewById(R.id.reactive_button).performClick();
        Intent[] main = new Intent[1];
        waitFor("main tabs", () -> (main[0] = shadowOf(promote).getNextStartedActivity()) != null);
        assertEquals(MainTabActivity.class.getName(), main[0].getComponent().getClassName());
    }

    @Test
    public void mobileAlreadyRegistered412SignsInOrSaysItExists() {
        // Pre-creates the mobile account so that registering it again gets reply 412.
        StubServer.createUser("Fay", "13800000003", "secret6");
        // 412 with another password: the login answers 401, the user is told the account exists.
        RegisterActivity other = register("13800000003", "Fay", "other77", "other77");
        waitFor("toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(text(R.string.register_info_exist), ShadowToast.getTextOfLatestToast());
        // After the failed login fallback, no screen is started.
        assertNull(shadowOf(other).getNextStartedActivity());

        // 412 with the right password: the login fallback enters the main tabs.
        RegisterActivity reg = register("13800000003", "Fay", "secret6", "secret6");
        assertEquals(MainTabActivity.class.getName(), next(reg).getComponent().getClassName());
    }

    @Test
    public void mobileRejected400TriesLoginThenFails() {
        // A 21-character screen name passes the form but the server answers 400.
        RegisterActivity reg = register("13800000004", "NameLongerThanTwenty1", "secret7", "secret7");
        waitFor("toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(text(R.string.register_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(reg).getNextStartedActivity());
        // A rejected registration leaves no user on the server.
        assertEquals(0, StubServer.findUser("13800000004"));
    }

    @Test
    public void formChecksStopBeforeTheServer() {
        // Each call opens a fresh sign-in and register pair. The toasts are checked at once
        // without waitFor, because these checks happen before any request is sent.
        register("not-an-address", "Gil", "secret8", "secret8");
        assertEquals(text(R.string.email_or_mobile_invalid), ShadowToast.getTextOfLatestToast());
        register("gil@example.com", "", "secret8", "secret8");
        assertEquals(text(R.string.must_have_screen_name), ShadowToast.getTextOfLatestToast());
        register("gil@example.com", "Gil", "secret8", "secret9");
        assertEquals(text(R.string.repeat_password_diff_password), ShadowToast.getTextOfLatestToast());
        register("gil@example.com", "Gil", "short", "short");
        assertEquals(text(R.string.password_invalid), ShadowToast.getTextOfLatestToast());
        // None of the four invalid forms created the account.
        assertEquals(0, StubServer.findUser("gil@example.com"));
    }
}
