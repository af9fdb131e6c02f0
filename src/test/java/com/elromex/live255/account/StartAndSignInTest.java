/*
 * Checks the launcher start screen and the sign-in screen under Robolectric against the stub
 * server: the splash then the slides, sign-in by email and by mobile, automatic sign-in on later
 * starts, a wrong password and the forgotten-password dialog. The public static helpers chain
 * together: openSignInFromStart runs the start screen past its splash and returns the sign-in
 * intent, signIn launches that screen and submits the typed values, and signInToMainTabs waits for
 * whatever activity sign-in starts. Other test classes build on these helpers to reach a signed-in
 * session.
 */
package com.elromex.live255.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabWidget;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.activity.MainTabActivity;
import com.elromex.live255.activity.SignInActivity;
import com.elromex.live255.activity.StartingActivity;
import com.elromex.live255.testing.AppTestCase;
import com.elromex.live255.preference.UserPreference;
import com.elromex.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Start and sign in (email, mobile, auto sign-in, wrong password). */
public class StartAndSignInTest extends AppTestCase {

    @Test
    public void startShowsSlidesThenSignInButtonOpensSignIn() {
        StartingActivity start = launch(StartingActivity.class, launcherIntent());
        assertEquals(View.VISIBLE, start.findViewById(R.id.startingSplashLinearLayout).getVisibility());
        // Advancing the main looper's clock by 2600 ms runs the delayed switch from the splash
        // layout to the sign-in layout, whose page control has four children.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertEquals(View.VISIBLE, start.findViewById(R.id.startingLoginLinearLayout).getVisibility());
        assertEquals(4, ((android.view.ViewGroup) start.findViewById(R.id.startingPageControl)).getChildCount());
        start.findViewById(R.id.startingSignInButton).performClick();
        assertEquals(SignInActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    /** Starts the app from the launcher and presses the sign-in button; returns the intent it sends. */
    public static Intent openSignInFromStart() {
        StartingActivity start = launch(StartingActivity.class, launcherIntent());
        // The same clock advance as in the start test, so the button is pressed only after the
        // splash has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        start.findViewById(R.id.startingSignInButton).performClick();
        // Returns the intent the button started; the caller launches it, because Robolectric only
        // records the start.
        return shadowOf(start).getNextStartedActivity();
    }

    /** Types the identity and password and presses sign in; returns the sign-in screen. */
    public static SignInActivity signIn(String identity, String password) {
        SignInActivity signIn = launch(SignInActivity.class, openSignInFromStart());
        ((EditText) signIn.findViewById(R.id.txt_email_mobile)).setText(identity);
        ((EditText) signIn.findViewById(R.id.txt_password)).setText(password);
        // The click only submits; the server's reply comes later, so callers must wait for its
        // outcome.
        signIn.findViewById(R.id.signin_email).performClick();
        return signIn;
    }

    /** Signs in through the screen and waits for the main tabs; returns the activity started. */
    public static Intent signInToMainTabs(String identity, String password) {
        final SignInActivity signIn = signIn(identity, password);
        // A one-element array lets the lambda keep the intent it found, because a lambda cannot
        // assign a local variable.
        final Intent[] next = new Intent[1];
        // Polls until the sign-in screen has started another activity and keeps that intent,
        // without checking which activity it names.
        waitFor("main tabs", () -> (next[0] = shadowOf(signIn).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void signInWithEmailOpensMainTabsAndNextStartSignsInAgain() {
        StubServer.createUser("Alice", "alice@example.com", "secret1");
        Intent main = signInToMainTabs("alice@example.com", "secret1");
        assertEquals(MainTabActivity.class.getName(), main.getComponent().getClassName());
        // Four tabs share the 320 dp screen: each label shows whole on one line.
        TabWidget tabBar = launch(MainTabActivity.class, main).getTabWidget();
        // Line counts only mean something after layout, so the wait is for a non-zero width.
        waitFor("tabs laid out", () -> tabBar.getWidth() > 0);
        for (int i = 0; i < tabBar.getTabCount(); i++) {
            // The first child of each tab indicator is taken as its label TextView.
            assertEquals(1, ((TextView) ((ViewGroup) tabBar.getChildTabViewAt(i)).getChildAt(0)).getLineCount());
        }

        // The next start skips typing: the stored user goes straight on.
        StartingActivity again = launch(StartingActivity.class, launcherIntent());
        // The stored session makes the new start launch the next activity at once, with no clock
        // advance and no button press.
        Intent next = shadowOf(again).getNextStartedActivity();
        assertNotNull(next);

        // So does the first start after an update from 1.9 to 1.10.
        shadowOf(again.getPackageManager()).getInternalMutablePackageInfo(again.getPackageName()).versionName = "1.10";
        // The package version name is set to 1.10 and the stored version to 1.9, so this start
        // sees a version change; it still signs in, and afterwards the stored version matches the
        // package.
        UserPreference.saveYuncaiVersion(again, "1.9");
        StartingActivity updated = launch(StartingActivity.class, launcherIntent());
        assertNotNull(shadowOf(updated).getNextStartedActivity());
        assertEquals("1.10", UserPreference.getYuncaiVersion(updated));
    }

    @Test
    public void signInWithMobileOpensMainTabs() {
        // The identity is a mobile number; the same field and button accept it.
        StubServer.createUser("Bob", "13800000001", "secret2");
        Intent main = signInToMainTabs("13800000001", "secret2");
        assertEquals(MainTabActivity.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndStays() {
        StubServer.createUser("Carol", "carol@example.com", "secret3");
        final SignInActivity signIn = signIn("carol@example.com", "wrong99");
        // The failure is detected by the toast appearing, and only then is it safe to check that
        // nothing was started.
        waitFor("toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(null, shadowOf(signIn).getNextStartedActivity());
        // The toast shows the server's own message.
        assertEquals("wrong account or password", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgotPasswordAsksTheServerForTheTypedAccountOrSaysItIsUnknown() {
        StubServer.createUser("Dave", "dave@example.com", "secret4");
        // Only the account field is filled; the forgot dialog copies it into its recipient field.
        SignInActivity signIn = launch(SignInActivity.class, openSignInFromStart());
        ((EditText) signIn.findViewById(R.id.txt_email_mobile)).setText("dave@example.com");

        signIn.findViewById(R.id.signin_forgot).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("dave@example.com", ((EditText) dialog.findViewById(R.id.recipient)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Success shows the reset message formatted with the recipient.
        waitFor("reset sent", () -> ShadowToast.getLatestToast() != null);
        assertEquals(signIn.getString(R.string.reset_password_message, "dave@example.com"),
                ShadowToast.getTextOfLatestToast());

        // Clears the toast record so the next wait sees only the toast from the second request.
        ShadowToast.reset();
        signIn.findViewById(R.id.signin_forgot).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.recipient)).setText("nobody@example.com");
        // Changing the recipient in the dialog sends that address instead of the sign-in field's,
        // and an unknown one gets the server's failure text.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("failure shown", () -> ShadowToast.getLatestToast() != null);
        assertEquals("no account with this email", ShadowToast.getTextOfLatestToast());
    }
}
