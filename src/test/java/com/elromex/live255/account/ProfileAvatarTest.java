/*
 * Covers the profile screen's avatar and birthday rows against the stub server. openProfile signs
 * in a new user and launches UserProfileActivity from the intent the settings tab's first row
 * starts. For avatars, the test picks camera or gallery in the chooser dialog, plays the other
 * app's part by answering the started-for-result intents with receiveResult, and then requires an
 * uploaded avatar_url and a 200-pixel red picture in the row. The camera path needs a crop
 * activity registered with the package manager. Cancelled or unusable results must start no crop
 * and leave avatar_url empty. The birthday test checks the zero-based month of the DatePicker
 * against the server's string.
 */
package com.elromex.live255.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elromex.live255.R;
import com.elromex.live255.activity.MainTabActivity;
import com.elromex.live255.activity.UserProfileActivity;
import com.elromex.live255.model.ImageTextMenuItem;
import com.elromex.live255.model.SimpleMenuItem;
import com.elromex.live255.testing.AppTestCase;
import com.elromex.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static com.elromex.live255.account.SettingsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Edit own profile: avatar from the camera or the gallery (uploaded and shown), birthday. */
public class ProfileAvatarTest extends AppTestCase {

    /**
     * Set by openProfile, so each test must call openProfile before reading the server's record.
     */
    private StubServer.Account acc;

    /** Signs in and opens the profile screen from the settings tab's profile row. */
    private UserProfileActivity openProfile() {
        acc = StubServer.createUser("Rae", "rae@example.com", "secret1");
        MainTabActivity main = SettingsTest.mainTabsOnSettings(
                StartAndSignInTest.signInToMainTabs("rae@example.com", "secret1"));
        SettingsTest.settingsList(main).performItemClick(null, 0, 0);
        return launch(UserProfileActivity.class, shadowOf(main.getCurrentActivity()).getNextStartedActivity());
    }

    /** Taps the first row whose item is of this type (with this title, if one is given). */
    private static int tapRow(UserProfileActivity profile, Class<?> type, String title) {
        ListView list = (ListView) profile.findViewById(R.id.profile_list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // With a null title, any item of the type matches; with a title, the item is read as a
            // SimpleMenuItem.
            if (type.isInstance(item) && (title == null || title.equals(String.valueOf(((SimpleMenuItem) item).getTitle())))) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                return i;
            }
        }
        throw new AssertionError("no row " + type.getSimpleName() + " " + title);
    }

    /** Taps the avatar row, then the picker dialog's item (0 camera, 1 gallery). */
    private static int chooseAvatarSource(UserProfileActivity profile, int which) {
        int row = tapRow(profile, ImageTextMenuItem.class, null);
        // Clicks the chooser list item by index; the chosen app's intent is then fetched with
        // getNextStartedActivityForResult.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(which);
        return row;
    }

    /**
     * A square bitmap filled with opaque red, used as the picture the gallery or crop screen
     * returns.
     */
    private static Bitmap red(int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    /** The avatar row shows a 200-pixel red picture, and the server holds a picture as the avatar. */
    private void assertAvatarUploadedAndShown(UserProfileActivity profile, int row) throws Exception {
        // The server's avatar_url is empty until an upload succeeds, so a non-empty value means
        // the picture arrived.
        waitFor("avatar uploaded", () -> !new JSONObject(StubServer.user(acc.uid)).getString("avatar_url").isEmpty());
        assertNotNull(StubServer.media(new JSONObject(StubServer.user(acc.uid)).getString("avatar_url")));
        ListView list = (ListView) profile.findViewById(R.id.profile_list);
        waitFor("avatar shown", () -> {
            // getView is called with no convertView, so each poll builds the row from the
            // adapter's current state.
            ImageView image = (ImageView) list.getAdapter().getView(row, null, list).findViewById(R.id.row_composite_image);
            if (!(image.getDrawable() instanceof BitmapDrawable)) {
                return false;
            }
            Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
            // The gallery returns a 180-pixel picture yet a width of 200 is required, so the shown
            // avatar has been scaled to 200. The colour thresholds accept small shifts from pure
            // red.
            return shown.getWidth() == 200 && Color.red(shown.getPixel(5, 5)) > 200 && Color.green(shown.getPixel(5, 5)) < 50;
        });
    }

    @Test
    public void avatarFromTheGalleryIsUploadedAndShown() throws Exception {
        UserProfileActivity profile = openProfile();
        int row = chooseAvatarSource(profile, 1);
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // the gallery crops as asked and returns the picture in "data"
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("data", red(180)));
        assertAvatarUploadedAndShown(profile, row);
    }

    @Test
    public void avatarFromTheCameraGoesThroughTheCropScreen() throws Exception {
        UserProfileActivity profile = openProfile();
        Intent cropQuery = new Intent("com.android.camera.action.CROP").setType("image/*");
        ResolveInfo crop = new ResolveInfo();
        crop.activityInfo = new ActivityInfo();
        crop.activityInfo.packageName = "com.android.gallery";
        crop.activityInfo.name = "com.android.gallery.CropImage";
        shadowOf(profile.getPackageManager()).addResolveInfoForIntent(cropQuery, crop);

        int row = chooseAvatarSource(profile, 0);
        ShadowActivity.IntentForResult capture = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The camera is told to write its photo to this URI; the test writes that file itself.
        Uri photo = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photoFile = new File(photo.getPath());
        // The folder behind the URI may not exist in the test filesystem, so it is created before
        // writing.
        photoFile.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photoFile)) {
            red(400).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera answers with an empty intent; the photo is only in the file.
        shadowOf(profile).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());

        ShadowActivity.IntentForResult cropping = shadowOf(profile).getNextStartedActivityForResult();
        // The crop intent names the registered component explicitly and carries the photo's URI as
        // its data.
        assertEquals(new ComponentName("com.android.gallery", "com.android.gallery.CropImage"), cropping.intent.getComponent());
        assertEquals(photo, cropping.intent.getData());
        shadowOf(profile).receiveResult(cropping.intent, Activity.RESULT_OK, new Intent().putExtra("data", red(200)));
        assertAvatarUploadedAndShown(profile, row);
        // The temporary camera photo is deleted once the cropped picture has been taken.
        assertEquals(false, photoFile.exists());
    }

    @Test
    public void birthdayIsSentAndShown() throws Exception {
        UserProfileActivity profile = openProfile();
        int row = tapRow(profile, SimpleMenuItem.class, text(R.string.birth_day));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.birth_day_picker)).updateDate(1985, 6, 4);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("birthday sent", () -> new JSONObject(StubServer.user(acc.uid)).getString("birthday").equals("1985/07/04"));
        ListView list = (ListView) profile.findViewById(R.id.profile_list);
        SimpleMenuItem birthday = (SimpleMenuItem) list.getAdapter().getItem(row);
        waitFor("birthday shown", () -> "1985/07/04".contentEquals(birthday.getDetailText()));
        // The picker opens on the saved birthday next time.
        tapRow(profile, SimpleMenuItem.class, text(R.string.birth_day));
        // Reopening the row must preset the picker to 1985, month 6, day 4, the value just saved.
        DatePicker again = (DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.birth_day_picker);
        assertEquals(1985, again.getYear());
        assertEquals(6, again.getMonth());
        assertEquals(4, again.getDayOfMonth());
    }

    /**
     * A cancelled gallery, a gallery that returns only the picture's address, or a camera photo
     * with no crop screen on the device, leaves the avatar as it was.
     */
    @Test
    public void cancelledPickOrNoCropScreenUploadsNothing() throws Exception {
        UserProfileActivity profile = openProfile();
        chooseAvatarSource(profile, 1);
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        // A cancelled gallery with no result data must upload nothing.
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);

        chooseAvatarSource(profile, 1);
        pick = shadowOf(profile).getNextStartedActivityForResult();
        // This answer carries only a content URI and an orientation, with no "data" picture, so
        // there is nothing to upload.
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent()
                .setData(Uri.parse("content://media/external/images/media/1")).putExtra("orientation", 0));

        chooseAvatarSource(profile, 0);
        ShadowActivity.IntentForResult capture = shadowOf(profile).getNextStartedActivityForResult();
        // No crop activity is registered in this test, so the photo has no crop screen to go to.
        shadowOf(profile).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        // Lets any work queued by the results run before the started intents are inspected.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // Drains every remaining started-for-result intent; none of them may be a crop request.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(profile).getNextStartedActivityForResult()) != null; ) {
            assertEquals(false, "com.android.camera.action.CROP".equals(next.intent.getAction()));
        }
        // The avatar_url is still the empty string it had before any upload.
        assertEquals("", new JSONObject(StubServer.user(acc.uid)).getString("avatar_url"));
    }
}
