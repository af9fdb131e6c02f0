/*
 * Shares broadcasts to outside services. Video shares go through WeChat and Weibo, and a live
 * recording's link is sent by SMS to contacts from a fake address book. The first test publishes a
 * video on StubServer, fakes an installed WeChat app and opens the share grid. Cells 1 and 2 send
 * WeChat requests that the SDK records. Cell 0 first binds Weibo through a dialog, then posts. The
 * second test registers PhoneContacts as the contacts provider, starts a public recording and
 * waits for its play URL. It then picks the second contact and checks the SMS that the shadow
 * SmsManager recorded.
 */
package com.elromex.live255.media;

import com.elromex.live255.testing.AppTestCase;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.widget.ListView;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.view.View;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.account.StartAndSignInTest;
import com.elromex.live255.activity.BroadcastShareActivity;
import com.elromex.live255.activity.MediaCaptureActivity;
import com.elromex.live255.model.PLTBroadcast;
import com.elromex.live255.utils.TimelineUtils;
import com.elromex.stubserver.StubServer;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXVideoObject;
import com.weibo.net.Weibo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Share a video broadcast to Weibo and WeChat. */
public class BroadcastShareTest extends AppTestCase {

    static View cell(GridView grid, int position) {
        // Measuring and laying out at a fixed 480×800 makes the GridView create its child views.
        // That has to happen on each call, or getChildAt would return null or a stale cell.
        grid.measure(0, 0);
        grid.layout(0, 0, 480, 800);
        return grid.getChildAt(position);
    }

    static String title(GridView grid, int position) {
        return ((TextView) cell(grid, position).findViewById(R.id.broadcast_share_view_title)).getText().toString();
    }

    @Test
    public void videoBroadcastIsSharedToWeChatFriendsMomentsAndWeibo() throws Exception {
        int alice = StubServer.createUser("Alice", "alice@example.com", "secret1").uid;
        // The server's reply, which carries the new _id, is parsed so the share link can be built
        // from it.
        JSONObject posted = new JSONObject(StubServer.publish(alice,
                "{\"public\":\"a\",\"ptype\":\"b\",\"mtype\":\"v\",\"title\":\"Harbour at dusk\"}", null));
        StartAndSignInTest.signInToMainTabs("alice@example.com", "secret1");
        PackageInfo weixin = new PackageInfo();
        weixin.packageName = "com.tencent.mm";
        // Installing a package under WeChat's package name is meant to let the app treat WeChat as
        // present.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weixin);
        // Earlier requests are cleared so that getLastSentReq can only return the one this test
        // sends.
        WXAPIFactory.clearLastSentReq();

        PLTBroadcast broadcast = new PLTBroadcast();
        // The share screen receives a model filled from the server's JSON, as a publish result
        // would supply.
        broadcast.setValuesFromJson(posted);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BroadcastShareActivity.class);
        intent.putExtra("com.elromex.live255.PUBLISH_VIDEO_ITEM", broadcast);
        BroadcastShareActivity share = launch(BroadcastShareActivity.class, intent);
        final GridView grid = (GridView) share.findViewById(R.id.broadcast_share_view);

        // WeChat, to a friend and to moments
        cell(grid, 1).findViewById(R.id.broadcast_share_after_bind_button).performClick();
        SendMessageToWX.Req toFriend = (SendMessageToWX.Req) WXAPIFactory.getLastSentReq();
        // Scene 0 is the friend share, as the comment above names it. Scene 1 below is the moments
        // share.
        assertEquals(0, toFriend.scene);
        assertEquals("Harbour at dusk", toFriend.message.title);
        // The expected link is the play host followed by the broadcast's _id.
        String link = "http://bc.livehost.example/" + posted.getInt("_id");
        assertEquals(link, ((WXVideoObject) toFriend.message.mediaObject).videoUrl);
        assertTrue(toFriend.message.description.endsWith(": " + link));
        cell(grid, 2).findViewById(R.id.broadcast_share_after_bind_button).performClick();
        assertEquals(1, ((SendMessageToWX.Req) WXAPIFactory.getLastSentReq()).scene);

        // Weibo: connect the account first, then share
        assertEquals(share.getString(R.string.click_to_bind), title(grid, 0));
        // Before Weibo is bound, cell 0 shows its bind button, and pressing it opens the bind
        // dialog.
        cell(grid, 0).findViewById(R.id.broadcast_share_before_bind_button).performClick();
        Dialog bind = ShadowDialog.getLatestDialog();
        ((CompoundButton) bind.findViewById(R.id.bind_weibo_switch)).setChecked(true);
        // Turning the switch on starts the binding, after which cell 0's title changes to the
        // service name.
        waitFor("Weibo connected", () -> title(grid, 0).equals(share.getString(R.string.sina_weibo)));
        // The server stores the Weibo library's device uid as the user's weibo_id.
        assertEquals(Weibo.sDeviceUid, new JSONObject(StubServer.user(alice)).getString("weibo_id"));
        // The dialog is closed so that the next click goes to the grid.
        bind.dismiss();
        cell(grid, 0).findViewById(R.id.broadcast_share_after_bind_button).performClick();
        waitFor("shared", () -> title(grid, 0).equals(share.getString(R.string.send_sucess)));
        Bundle weiboPost = Weibo.getLastRequest();
        assertTrue(weiboPost.getString("status").contains("Harbour at dusk"));
        assertTrue(weiboPost.getString("status").endsWith(": " + link));
        // The picture sent is the broadcast thumbnail's local cached file, not a URL.
        assertEquals(TimelineUtils.cachedImageFullPath(broadcast.getThumbnailUrl(), broadcast.getImageCacheKey()),
                weiboPost.getString("pic"));
        // The post has to carry the access token of the bound account.
        assertEquals(Weibo.getInstance().getAccessToken().getToken(), weiboPost.getString("access_token"));
    }

    /** The phone's address book: two people with a mobile number each. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * The uri and selection are ignored, and the same two rows are returned every time. The
         * caller's projection must name exactly three columns, because MatrixCursor.addRow rejects
         * rows of any other length. The values are given in id, name, number order.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {1L, "Carol", "13900000003"});
            cursor.addRow(new Object[] {2L, "Dave", "13900000004"});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes return null or zero and leave the two rows unchanged.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void liveRecordingIsSharedBySmsToChosenContacts() throws Exception {
        StubServer.createUser("Alice", "alice@example.com", "secret1");
        StartAndSignInTest.signInToMainTabs("alice@example.com", "secret1");
        // The provider is registered under the contacts authority, so the app's queries for
        // contacts reach PhoneContacts.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        VideoBroadcastTest.addCameras();
        MediaCaptureActivity capture = launch(MediaCaptureActivity.class, VideoBroadcastTest.captureIntent());
        VideoBroadcastTest.showPreviewSurface(capture);
        // Public is chosen in the privacy dialog before recording starts.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_privacy_option_public).performClick();
        final int id = VideoBroadcastTest.startRecording(capture).getInt("_id");
        final View layout = capture.findViewById(R.id.layer_fragment_camera_buttons_portrait);
        final String playUrl = "http://bc.livehost.example/" + id;
        // The label shows the play URL once the server id is known.
        waitFor("play url", () -> ((TextView) layout.findViewById(R.id.label_play_url)).getText().toString().equals(playUrl));
        // The main looper is run one second ahead, so that tasks posted within that time run
        // before sharing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        layout.findViewById(R.id.fragment_camera_share_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_share_sms).performClick();
        Dialog choose = ShadowDialog.getLatestDialog();
        ListView list = (ListView) choose.findViewById(R.id.contact_listview);
        // The list is laid out so that getChildAt can return row views.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Position 1 and id 2 both select Dave, the second row, whose number the SMS check
        // expects.
        list.performItemClick(list.getChildAt(1), 1, 2);
        choose.findViewById(R.id.dialog_contact_send_button).performClick();

        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("13900000004", sent.getDestinationAddress());
        assertTrue(sent.getText().contains(playUrl));
        // Sending also closes the contact dialog.
        assertFalse(choose.isShowing());
    }
}
