/*
 * Wraps the WeChat SDK as a single shared instance. registerToWeiXin must run first, because it
 * creates the SDK object that the install checks and share call on. share turns a title,
 * description, video URL and thumbnail into a video message and sends it to a chat or the friend
 * group. onResp reports the outcome as a local broadcast carrying a boolean extra.
 */
package com.elromex.live255.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.elromex.live255.service.AppContext;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXVideoObject;

import java.io.ByteArrayOutputStream;

public class WeiXinApi implements IWXAPIEventHandler {
    private static String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";
    /**
     * Action of the local broadcast sent by onResp; receivers filter on this string and read
     * WEIXIN_SHARE_RESULT_DATA.
     */
    private static String WEIXIN_SHARE = "com.elromex.android.WeiXinApi";
    public static final String WEIXIN_SHARE_RESULT_DATA = "WeiXinShareResultData";

    private IWXAPI mWXApi;
    private static WeiXinApi mInstance = null;

    /**
     * Lazily creates the instance; synchronized so concurrent first calls still produce only one.
     */
    public static synchronized WeiXinApi instance() {
        if (mInstance == null) {
            mInstance = new WeiXinApi();
        }
        return mInstance;
    }

    /**
     * Only the first call creates and registers the SDK object; later calls ignore their context.
     */
    public void registerToWeiXin(Context context) {
        if (mWXApi == null) {
            mWXApi = WXAPIFactory.createWXAPI(context, null, true);
            mWXApi.registerApp(WEIXIN_APP_ID);
        }
    }

    public boolean isWeixinAppInstall() {
        return mWXApi.isWXAppInstalled();
    }

    public boolean isWeixinAppSupportAPI() {
        return mWXApi.isWXAppSupportAPI();
    }

    public boolean share(String title, String textContext, String videoUrl,
            Bitmap thumbnail, boolean isFriendGroup) {
        boolean share = false;
        // If the title or the text is empty, nothing is sent and false is returned; videoUrl and
        // thumbnail are not checked.
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(textContext)) {
            WXVideoObject video = new WXVideoObject();
            video.videoUrl = videoUrl;
            WXMediaMessage msg = new WXMediaMessage(video);
            msg.title = title;
            msg.description = textContext;

            // Scales to exactly 120×90 regardless of the source aspect ratio; the scaled bitmap is
            // recycled once it has been encoded.
            Bitmap thumb = Bitmap.createScaledBitmap(
                    thumbnail, THUMB_WIDTH, THUMB_HEIGHT, true);
            msg.thumbData = bmpToByteArray(thumb, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("yuncai_video");
            req.message = msg;
            // 1 shares to the friend group, 0 to a chat
            req.scene = isFriendGroup ? 1 : 0;
            // Returns whether the SDK accepted the request; the share outcome arrives later in
            // onResp.
            share = mWXApi.sendReq(req);
        }
        return share;
    }

    /**
     * Produces the type followed by the current millisecond clock, or the clock alone when the
     * type is null.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }

    private static final int THUMB_WIDTH = 120;
    private static final int THUMB_HEIGHT = 90;

    private static byte[] bmpToByteArray(final Bitmap bmp,
            final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 does not affect the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public void onReq(BaseReq arg0) {
    }

    @Override
    public void onResp(BaseResp arg0) {
        // Only ERR_OK reports success; every other code, -3 included, leaves the result false.
        Boolean isSuccess = false;
        if (arg0.errCode == BaseResp.ErrCode.ERR_OK) {
            isSuccess = true;
        } else if (arg0.errCode == -3) {
            isSuccess = false;
        }
        Intent intent = new Intent(WEIXIN_SHARE);
        intent.putExtra(WEIXIN_SHARE_RESULT_DATA, isSuccess);

        // Sent through the application context, so delivery does not depend on any particular
        // activity being alive.
        LocalBroadcastManager.getInstance(AppContext.getContext())
                .sendBroadcast(intent);
    }
}
