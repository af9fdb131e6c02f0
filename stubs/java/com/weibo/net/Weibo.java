// Stand-in for the old Sina Weibo SDK, com.weibo.net, which no registry serves. Not the real library.
package com.weibo.net;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Stand-in for the old Sina Weibo SDK's com.weibo.net.Weibo client, which no registry serves. It
 * only keeps the signed-in token; no network. isSessionValid() is true while the token set on it
 * is not empty and its expiry (if it has one) is still ahead.
 */
public class Weibo {
    private static Weibo sInstance;

    /** The Weibo account signed in on this device, which authorize() hands out. */
    public static String sDeviceUid = "2000001";
    public static String sDeviceScreenName = "weibo_user";

    private volatile AccessToken mAccessToken;

    public static synchronized Weibo getInstance() {
        if (sInstance == null) {
            sInstance = new Weibo();
        }
        return sInstance;
    }

    /** null signs out. */
    public void setAccessToken(AccessToken token) {
        mAccessToken = token;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }

    public boolean isSessionValid() {
        AccessToken token = mAccessToken;
        return token != null && !TextUtils.isEmpty(token.getToken())
                && (token.getExpiresIn() == 0 || System.currentTimeMillis() < token.getExpiresIn());
    }

    /** The user accepts at once: the device's account with a new token that lasts a day. */
    public void authorize(Activity activity, WeiboDialogListener listener) {
        Bundle values = new Bundle();
        values.putString("uid", sDeviceUid);
        values.putString("access_token", UUID.randomUUID().toString());
        values.putString("expires_in", "86400");
        values.putString("screen_name", sDeviceScreenName);
        listener.onComplete(values);
    }
}
