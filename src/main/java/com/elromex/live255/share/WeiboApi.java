package com.elromex.live255.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.elromex.live255.preference.UserPreference;
import com.weibo.net.AccessToken;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboDialogListener;
import com.weibo.net.WeiboException;

import java.io.File;

/**
 * Glue between the app and the Weibo SDK: keeps the signed-in Weibo account (uid, token, secret,
 * expiry) in the user's preferences, puts it on the shared Weibo client, starts the Weibo
 * authorization and posts statuses: the text, with a picture file and a location when given, is
 * handed with the session's token to the Weibo client.
 */
public class WeiboApi {
    /**
     * Paired with every token that makeAccessToken builds, in place of a secret from the
     * authorization.
     */
    private static final String WEIBO_APP_SECRET = "YOUR_WEIBO_APP_SECRET";

    /** Keys of the values the Weibo authorization hands back. */
    private static final String KEY_UID = "uid";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_EXPIRES_IN = "expires_in";

    /**
     * True when a Weibo uid and token are stored for the signed-in user, whether or not the token
     * has expired (Weibo.isSessionValid tells that).
     */
    public static boolean existLocalWeiboAccount(Context context) {
        // The token secret and expiry are not checked.
        return !TextUtils.isEmpty(UserPreference.getWeiboUid(context))
                && !TextUtils.isEmpty(UserPreference.getWeiboToken(context));
    }

    /**
     * The expiry is kept as the token's own expiry time (milliseconds since 1970, 0 for none).
     * Like every per-user preference, this is dropped while no user id is stored.
     */
    public static void saveWeiboCredentials(Context context, String uid, AccessToken accessToken) {
        // accessToken must not be null. The four values are written one by one, not as a unit.
        UserPreference.saveWeiboUid(context, uid);
        UserPreference.saveWeiboToken(context, accessToken.getToken());
        UserPreference.saveWeiboTokenSecret(context, accessToken.getSecret());
        UserPreference.saveWeiboExpiresTime(context, accessToken.getExpiresIn());
    }

    /**
     * Forgets the stored Weibo account and signs the shared Weibo client out.
     */
    public static void removeWeiboCredentials(Context context) {
        UserPreference.removeWeiboUid(context);
        UserPreference.removeWeiboToken(context);
        UserPreference.removeWeiboTokenSecret(context);
        UserPreference.removeWeiboExpiresTime(context);

        // The shared client is cleared too, for every caller of Weibo.getInstance().
        Weibo.getInstance().setAccessToken(null);
    }

    /**
     * Puts the stored Weibo account (if any) on the shared Weibo client, so isSessionValid()
     * reflects it. With a listener, the Weibo authorization is started as well; context must then
     * be an Activity, and the listener receives the new token's values (makeAccessToken,
     * getAuthorizedUid read them).
     */
    public static void initializeWeiboClient(Context context, WeiboDialogListener listener) {
        Weibo weibo = Weibo.getInstance();
        if (existLocalWeiboAccount(context)) {
            // Rebuilt from the stored token and secret; the stored expiry is put back as it is.
            AccessToken accessToken = new AccessToken(UserPreference.getWeiboToken(context),
                    UserPreference.getWeiboTokenSecret(context));
            accessToken.setExpiresIn(UserPreference.getWeiboExpiresTime(context));
            weibo.setAccessToken(accessToken);
        } else {
            // Clears any token left on the shared client from an earlier account.
            weibo.setAccessToken(null);
        }

        if (listener != null) {
            // context must be an Activity here, or the cast throws ClassCastException.
            weibo.authorize((Activity) context, listener);
        }
    }

    /**
     * The token of an authorization's values. "expires_in" is the time left in seconds; the
     * token's expiry becomes that many seconds from now (none when it is absent or 0).
     */
    public static AccessToken makeAccessToken(Bundle values) {
        AccessToken accessToken = new AccessToken(values.getString(KEY_ACCESS_TOKEN), WEIBO_APP_SECRET);
        String expiresIn = values.getString(KEY_EXPIRES_IN);
        // A missing, empty, zero, negative or unreadable value leaves no expiry set.
        if (!TextUtils.isEmpty(expiresIn)) {
            try {
                long seconds = Long.parseLong(expiresIn);
                if (seconds > 0) {
                    // Seconds become milliseconds as text: "7200" becomes "7200000".
                    accessToken.setExpiresIn(String.valueOf(seconds * 1000));
                }
            } catch (NumberFormatException e) {
                // An unreadable expiry leaves the token without one.
            }
        }
        return accessToken;
    }

    /**
     * The Weibo uid of an authorization's values.
     */
    public static String getAuthorizedUid(Bundle values) {
        return values.getString(KEY_UID);
    }

    /**
     * The token's expiry as seconds since 1970, as the server takes it ("expired_time"); null
     * when the token has no expiry.
     */
    public static String getExpiredTime(AccessToken accessToken) {
        long expiresIn = accessToken.getExpiresIn();
        // Milliseconds become whole seconds: 5500 gives "5". Zero or less gives null.
        return expiresIn > 0 ? String.valueOf(expiresIn / 1000) : null;
    }

    /**
     * Posts a status with a picture. An empty or missing picture file posts the text alone, as
     * update() does. lon and lat are optional ("" for none).
     */
    public static void upload(Context context, Weibo weibo, String source, String file,
            String status, String lon, String lat) throws WeiboException {
        // Only an empty path or a file that does not exist falls back; an existing empty file is
        // still uploaded.
        if (TextUtils.isEmpty(file) || !new File(file).exists()) {
            update(context, weibo, source, status, lon, lat);
            return;
        }
        // Checked before any request, so a bad session or empty text throws with nothing sent.
        checkStatus(weibo, status);
        Bundle params = post(source, status, lon, lat);
        // The picture is passed as its path.
        params.putString("pic", file);
        // The response is not read.
        weibo.request("statuses/upload", params, weibo.getAccessToken());
    }

    /**
     * Posts a text status. lon and lat are optional ("" for none).
     */
    public static void update(Context context, Weibo weibo, String source, String status,
            String lon, String lat) throws WeiboException {
        checkStatus(weibo, status);
        weibo.request("statuses/update", post(source, status, lon, lat), weibo.getAccessToken());
    }

    /**
     * The fields of a post: the text, the source when given, and lon and lat when given.
     */
    private static Bundle post(String source, String status, String lon, String lat) {
        Bundle params = new Bundle();
        params.putString("status", status);
        if (!TextUtils.isEmpty(source)) {
            params.putString("source", source);
        }
        // lon and lat go only together; one without the other sends neither.
        if (!TextUtils.isEmpty(lon) && !TextUtils.isEmpty(lat)) {
            params.putString("long", lon);
            params.putString("lat", lat);
        }
        return params;
    }

    /**
     * A post needs a valid session and a non-empty text; the status codes are those Weibo gives
     * for an expired token and a missing text.
     */
    private static void checkStatus(Weibo weibo, String status) throws WeiboException {
        // A null client is treated like an expired session: 401.
        if (weibo == null || !weibo.isSessionValid()) {
            throw new WeiboException("weibo session is not valid", 401);
        }
        if (TextUtils.isEmpty(status)) {
            throw new WeiboException("empty status", 400);
        }
    }
}
