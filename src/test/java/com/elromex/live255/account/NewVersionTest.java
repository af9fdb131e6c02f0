/*
 * Checks the new-version flow end to end against the stub server. A 50000-byte package is
 * published as a media file, and its url_r is set as the download URL of version 9.9.9 with the
 * text "Faster uploads.". After sign-in, the test waits for an AlertDialog showing that text and
 * titled update_version_title plus " 9.9.9". Accepting it opens a progress dialog. The test then
 * waits for the installer intent and checks its action, its package MIME type, that its file holds
 * exactly the published bytes, and that the bar reached 100.
 */
package com.elromex.live255.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ProgressBar;

import com.elromex.live255.R;
import com.elromex.live255.activity.MainTabActivity;
import com.elromex.live255.testing.AppTestCase;
import com.elromex.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static com.elromex.live255.account.SettingsTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** New-version check: the update dialog with the server's text, the download with its progress. */
public class NewVersionTest extends AppTestCase {

    @Test
    public void newerVersionOffersUpdateAndDownloadsItFromTheGivenUrl() throws Exception {
        StubServer.Account acc = StubServer.createUser("Quin", "quin@example.com", "secret1");
        // The package is served by the stub server (stored as a media file) at the URL it names.
        byte[] apk = new byte[50000];
        for (int i = 0; i < apk.length; i++) {
            // The byte cast wraps the index, so the pattern repeats every 256 bytes: index 300
            // stores 44. A truncated or shifted download therefore fails the byte comparison.
            apk[i] = (byte) i;
        }
        // The publish reply is JSON, and its url_r is the address the app will download from.
        String url = new JSONObject(StubServer.publish(acc.uid,
                "{\"public\":\"p\",\"ptype\":\"b\",\"mtype\":\"p\"}", apk)).getString("url_r");
        StubServer.setLatestVersion("9.9.9", "Faster uploads.", url);

        MainTabActivity main = SettingsTest.mainTabsOnSettings(
                StartAndSignInTest.signInToMainTabs("quin@example.com", "secret1"));
        // The type is checked before the cast, so the condition is simply false rather than
        // failing while another dialog, or none, is latest.
        waitFor("update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && "Faster uploads.".equals(String.valueOf(
                        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.update_version_title) + " 9.9.9", shadowOf(offer).getTitle().toString());

        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the main thread show the progress dialog before it is fetched as the latest dialog.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        ProgressBar bar = (ProgressBar) progress.findViewById(R.id.progress);
        Intent[] install = new Intent[1];
        // A lambda cannot assign a local, so the one-slot array carries out the intent found while
        // polling.
        waitFor("installer", () -> (install[0] = shadowOf(main.getCurrentActivity()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The intent's data path is the downloaded file, which must match the published bytes
        // exactly.
        assertArrayEquals(apk, Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
        assertEquals(100, bar.getProgress());
    }
}
