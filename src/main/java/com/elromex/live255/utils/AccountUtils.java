/*
 * Stores a sign-in response in user preferences: the user id and token, profile fields, and the
 * accounts bound to the user, including Weibo credentials. Profile fields prefer the profile
 * object and fall back to login metadata, and absent values are stored as empty strings.
 * validateCredentials only checks that the stored id and token are both non-empty.
 */
package com.elromex.live255.utils;

import android.content.Context;
import android.text.TextUtils;

import com.elromex.live255.activity.SignInActivity;
import com.elromex.live255.model.PLTUser;
import com.elromex.live255.preference.UserPreference;
import com.elromex.live255.service.AppContext;
import com.elromex.live255.share.WeiboApi;
import com.weibo.net.AccessToken;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountUtils {
    public static boolean validateCredentials(Context context) {
        return !TextUtils.isEmpty(UserPreference.getUserId(context))
                && !TextUtils.isEmpty(UserPreference.getAccessToken(context));
    }

    public static void saveUserCredentials(final Context context,
                                           final String userId,
                                           final SignInActivity.LoginType type,
                                           final JSONObject response) {
        // The id is saved first because the PLTUser record below reads it back from preferences.
        UserPreference.saveUserId(context, userId);

        JSONObject profile = Json.getJSONObject(response, "profile");
        JSONArray bindings = Json.getJSONArray(response, "bindings");
        JSONObject login_meta = Json.getJSONObject(response, "login_meta");
        String token = Json.getString(login_meta, "token");
        saveCredentials(context, profile, login_meta, token, type);

        // Without a bindings array, no binding data is stored and no PLTUser record is saved.
        if (bindings != null) {
            for (int i = 0; i < bindings.length(); i++) {
                // An entry that is not a JSON object is skipped by the empty catch, and the loop
                // carries on with the rest.
                try {
                    JSONObject ob = bindings.getJSONObject(i);
                    String provider = Json.getString(ob, "provider");
                    // Provider names are compared exactly; entries with an unknown provider or no
                    // provider are ignored.
                    if (provider != null && provider.equals("weibo")) {
                        String uid = Json.getString(ob, "identity");
                        String accessToken = Json.getString(ob, "access_token");
                        String expiresTime = Json.getString(ob, "expired_time");

                        // expired_time is read as epoch seconds and turned into milliseconds
                        // remaining before it is set on the token.
                        String expiresIn = changeSNSExpiresTimeSince1970ToSinceNow(expiresTime);
                        String sns_userName = Json.getString(ob, "screen_name");

                        AccessToken weiboToken = new AccessToken(accessToken, "YOUR_WEIBO_APP_SECRET");
                        weiboToken.setExpiresIn(expiresIn);
                        WeiboApi.saveWeiboCredentials(context, uid, weiboToken);
                        WeiboApi.initializeWeiboClient(context, null);
                        UserPreference.saveWeiboScreenName(context, sns_userName);
					
					}
					else if (provider != null && provider.equals("email")) {
						UserPreference.saveLoginMail(context, Json.getString(ob, "identity"));
					}
					else if (provider != null && provider.equals("mobile")) {
					
						UserPreference.saveLoginMobile(context, Json.getString(ob, "identity"));
					}
                } catch (JSONException e) {
                }
            }
        
				PLTUser pltUser = new PLTUser();
				// Reads preferences through the application context and needs the stored user id
				// to be a decimal integer, or Integer.valueOf throws.
				pltUser.setObjectId(Integer.valueOf(UserPreference.getUserId(AppContext.getContext())));
				pltUser.setName(UserPreference.getScreenName(AppContext.getContext()));
				pltUser.setAvatarUrl(UserPreference.getAvatarUrl(AppContext.getContext()));
				pltUser.setCreatedAt(new Date());
				pltUser.setModifiedAt(new Date());
				pltUser.save();
			}
    }

    private static void saveCredentials(final Context context,
                                        JSONObject account,
                                        JSONObject metadata,
                                        String token,
                                        final SignInActivity.LoginType loginType) {
		// The token and login type are saved whether or not a profile object is present.
		UserPreference.saveAccessToken(context, token);
        UserPreference.saveLoginType(context, loginType.name());

		// With no profile object, every field comes from metadata and the home URL is left
		// unchanged. Otherwise, each profile field that is null or empty falls back to metadata.
		if (account == null) {
			String screenName = Json.getString(metadata, "screen_name");
        	UserPreference.saveScreenName(context, screenName != null ? screenName : "");
			String introduction = Json.getString(metadata, "introduction");
        	UserPreference.saveSelfIntroduction(context, introduction != null ? introduction : "");
			String avatarUrl = Json.getString(metadata, "avatar_url");
        	UserPreference.saveAvatarUrl(context, avatarUrl != null ? avatarUrl : "");
			String gender = Json.getString(metadata, "gender");
        	UserPreference.saveGender(context, gender != null ? gender : "");
			String birthday = Json.getString(metadata, "birthday");
        	UserPreference.saveBirthday(context, birthday != null ? birthday : "");

		}else {
        String screenName = Json.getString(account, "screen_name");
		if (TextUtils.isEmpty(screenName))
		{
			screenName= Json.getString(metadata, "screen_name");
		}
        UserPreference.saveScreenName(context, screenName != null ? screenName : "");
        String introduction = Json.getString(account, "introduction");
		if (TextUtils.isEmpty(introduction))
		{
			introduction= Json.getString(metadata, "introduction");
		}
        UserPreference.saveSelfIntroduction(context, introduction != null ? introduction : "");
        String avatarUrl = Json.getString(account, "avatar_url");
 		if (TextUtils.isEmpty(avatarUrl))
		{
			avatarUrl= Json.getString(metadata, "avatar_url");
		}
        UserPreference.saveAvatarUrl(context, avatarUrl != null ? avatarUrl : "");
        String gender = Json.getString(account, "gender");
 		if (TextUtils.isEmpty(gender))
		{
			gender= Json.getString(metadata, "gender");
		}
        UserPreference.saveGender(context, gender != null ? gender : "");
		String birthday = Json.getString(account, "birthday");
 		if (TextUtils.isEmpty(birthday))
		{
			birthday= Json.getString(metadata, "birthday");
		}
		UserPreference.saveBirthday(context, birthday != null ? birthday : "");

		// The home URL is taken only from metadata, never from the profile.
		String HomeUrl = Json.getString(metadata, "home_url");
		if (HomeUrl == null) {
			HomeUrl= "";
		}
		UserPreference.saveHomeUrl(context, HomeUrl);
		}
    }


    /**
     * Turns epoch seconds into a string of milliseconds left: with an expiry 120 seconds after
     * now, it returns about 120000. An empty or null value, or a time already past, gives 1
     * instead. A non-numeric value makes parseDouble throw.
     */
    private static String changeSNSExpiresTimeSince1970ToSinceNow(String value) {
        String trick_expired_time = "1";

        if (!TextUtils.isEmpty(value)) {
            Double dValue = Double.parseDouble(value);
            long expired_time_since_now = dValue.longValue() * 1000 - System.currentTimeMillis();
            String expires_in = trick_expired_time; // minimal expiry so the token counts as expired
            if (expired_time_since_now > 0) {
                expires_in = String.valueOf(expired_time_since_now);
            }

            trick_expired_time = expires_in;
        }

        return trick_expired_time;
    }
}
