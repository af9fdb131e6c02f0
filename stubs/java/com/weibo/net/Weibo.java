// Stand-in for the old Sina Weibo SDK, com.weibo.net, which no registry serves. Not the real library.
package com.weibo.net;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Stand-in for the old Sina Weibo SDK's com.weibo.net.Weibo client, which no registry serves. It
 * keeps the signed-in token; no network. isSessionValid() is true while the token set on it
 * is not empty and its expiry (if it has one) is still ahead. request() keeps the call it is
 * handed as the last request (getLastRequest(), for tests: what would have been posted).
 */
public class Weibo {
    private static Weibo sInstance;

    /** The Weibo account signed in on this device, which authorize() hands out. */
    public static String sDeviceUid = "2000001";
    public static String sDeviceScreenName = "weibo_user";

    private volatile AccessToken mAccessToken;

    private static volatile Bundle sLastRequest;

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

    /**
     * Calls the Weibo API method (e.g. "statuses/update") with params for the token's account; the
     * kept request is params plus "method" and "access_token". A token-less call is refused.
     */
    public void request(String method, Bundle params, AccessToken token) throws WeiboException {
        if (token == null || TextUtils.isEmpty(token.getToken())) {
            throw new WeiboException("no access token", 401);
        }
        Bundle request = new Bundle(params);
        request.putString("method", method);
        request.putString("access_token", token.getToken());
        sLastRequest = request;
    }

    /** The request last handed to request(), or null. */
    public static Bundle getLastRequest() {
        return sLastRequest;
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
