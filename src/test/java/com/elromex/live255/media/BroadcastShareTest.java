package com.elromex.live255.media;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.view.View;
import android.widget.TextView;

import com.elromex.live255.R;
import com.elromex.live255.account.StartAndSignInTest;
import com.elromex.live255.activity.BroadcastShareActivity;
import com.elromex.live255.model.PLTBroadcast;
import com.elromex.live255.testing.AppTestCase;
import com.elromex.stubserver.StubServer;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXVideoObject;
import com.weibo.net.Weibo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J28: share a video broadcast to Weibo and WeChat. */
public class BroadcastShareTest extends AppTestCase {

    static View cell(GridView grid, int position) {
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
        JSONObject posted = new JSONObject(StubServer.publish(alice,
                "{\"public\":\"a\",\"ptype\":\"b\",\"mtype\":\"v\",\"title\":\"Harbour at dusk\"}", null));
        StartAndSignInTest.signInToMainTabs("alice@example.com", "secret1");
        PackageInfo weixin = new PackageInfo();
        weixin.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weixin);
        WXAPIFactory.clearLastSentReq();

        PLTBroadcast broadcast = new PLTBroadcast();
        broadcast.setValuesFromJson(posted);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BroadcastShareActivity.class);
        intent.putExtra("com.elromex.live255.PUBLISH_VIDEO_ITEM", broadcast);
        BroadcastShareActivity share = launch(BroadcastShareActivity.class, intent);
        final GridView grid = (GridView) share.findViewById(R.id.broadcast_share_view);

        // WeChat, to a friend and to moments
        cell(grid, 1).findViewById(R.id.broadcast_share_after_bind_button).performClick();
        SendMessageToWX.Req toFriend = (SendMessageToWX.Req) WXAPIFactory.getLastSentReq();
        assertEquals(0, toFriend.scene);
        assertEquals("Harbour at dusk", toFriend.message.title);
        String link = "http://bc.livehost.example/" + posted.getInt("_id");
        assertEquals(link, ((WXVideoObject) toFriend.message.mediaObject).videoUrl);
        assertTrue(toFriend.message.description.endsWith(": " + link));
        cell(grid, 2).findViewById(R.id.broadcast_share_after_bind_button).performClick();
        assertEquals(1, ((SendMessageToWX.Req) WXAPIFactory.getLastSentReq()).scene);

        // Weibo: connect the account first, then share
        assertEquals(share.getString(R.string.click_to_bind), title(grid, 0));
        cell(grid, 0).findViewById(R.id.broadcast_share_before_bind_button).performClick();
        Dialog bind = ShadowDialog.getLatestDialog();
        ((CompoundButton) bind.findViewById(R.id.bind_weibo_switch)).setChecked(true);
        waitFor("Weibo connected", () -> title(grid, 0).equals(share.getString(R.string.sina_weibo)));
        assertEquals(Weibo.sDeviceUid, new JSONObject(StubServer.user(alice)).getString("weibo_id"));
        bind.dismiss();
        cell(grid, 0).findViewById(R.id.broadcast_share_after_bind_button).performClick();
        waitFor("shared", () -> title(grid, 0).equals(share.getString(R.string.send_sucess)));
    }
}
