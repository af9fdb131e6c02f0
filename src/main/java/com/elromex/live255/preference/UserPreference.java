/*
 * Stores settings that belong to the signed-in user, one private SharedPreferences file per user
 * id. The current id itself lives in the app's default store under "uid", written by saveUserId.
 * Each typed read/save helper first looks up that id and then opens the file named after it.
 * Because of this, saveUserId must run before any per-user value is saved. While no id is stored,
 * getters return their defaults and savers silently do nothing. Changing the stored id switches
 * every later read and write to another user's file without copying anything.
 */
package com.elromex.live255.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * Static-only class. All state is on disk, split between the default store (the current user id)
 * and one file per user.
 */
public final class UserPreference {

	/**
	 * Except PREF_KEY_UID, these keys are written inside the per-user file, so the same key name
	 * holds separate values for different users.
	 */
	private static final String PREF_KEY_APP_VERSION = "yuncai_version";
	private static final String PREF_KEY_UID = "uid";
	private static final String PREF_KEY_WEIBO_UID = "weibo_uid";
	private static final String PREF_KEY_WEIBO_TOKEN = "weibo_token";
	private static final String PREF_KEY_WEIBO_SCREEN_NAME = "weibo_screen_name";
	private static final String PREF_KEY_WEIBO_TOKEN_SECRET = "weibo_token_secret";
	private static final String PREF_KEY_WEIBO_EXPIRES_IN = "weibo_expires_in";
	private static final String PREF_KEY_WEIBO_FOLLOW_YUNCAI = "follow_yuncai";
	private static final String PREF_KEY_EMAIL = "email";
	private static final String PREF_KEY_MOBILE = "mobile";
	private static final String PREF_KEY_ACCESS_TOKEN = "access_token";
	private static final String PREF_KEY_LAST_LOGIN_TYPE = "last_login_type";
	private static final String PREF_KEY_SCREEN_NAME = "screen_name";
	private static final String PREF_KEY_AVATAR_URL = "avatar_url";
	private static final String PREF_KEY_SELF_INTRODUCTION = "self_introduction";
	private static final String PREF_KEY_GENDER = "gender";
	private static final String PREF_KEY_BIRTHDAY = "birthday";
	private static final String PREF_KEY_ALLOW_PUBLISH = "allow_publish";
	private static final String PREF_KEY_HOME_URL = "home_url";
	private static final String PREF_KEY_MY_VIDEO_COUNT = "my_video_count";
	private static final String PREF_KEY_ALERDAY_WARN_USER_PUBLIC_VIDEO = "already_warn_user_public_video";
	private static final String PREF_KEY_YUNCAI_FIRST_TIME_SHOW = "yuncai_first_time_show";
	private static final String PREF_KEY_CONVERSATION_MESSAGE_SEND_TYPE = "conversation_message_send_type";
	private static final String PREF_KEY_SYNC_SERVICE_VERSION = "sync_service_version";

	/**
	 * Opens the preferences file whose name is the user id, in MODE_PRIVATE. For example, user id
	 * "42" reads and writes the file named "42". Two calls with the same id reach the same file.
	 */
	private static SharedPreferences getPreference(Context context, String userId){
		return context.getSharedPreferences(userId, Context.MODE_PRIVATE);
	}
	
	public static void saveYuncaiVersion(Context context, String version){
		saveString(context, PREF_KEY_APP_VERSION, version);
	}
	
	public static String getYuncaiVersion(Context context){
		return getString(context, PREF_KEY_APP_VERSION, "");
	}
	
	/**
	 * Writes the id straight into the default store, bypassing saveString. saveString itself needs
	 * an id to already exist, so it could not store the first one.
	 */
	public static void saveUserId(Context context, String userId){
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = p.edit();
		editor.putString(PREF_KEY_UID, userId);
		editor.commit();
	}
	
	/**
	 * Returns "" when nobody is signed in. The helpers below use that same "" check to decide
	 * whether a user file exists.
	 */
	public static String getUserId(Context context){
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		return p.getString(PREF_KEY_UID, "");
	}
	
	/**
	 * Removes only the id key. The user's own file is left on disk, and later getters return
	 * defaults until an id is saved again.
	 */
	public static void removeUserId(Context context){
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = p.edit();
		editor.remove(PREF_KEY_UID);
		editor.commit();
	}
	
	public static void saveWeiboUid(Context context, String weiboUid){
		saveString(context, PREF_KEY_WEIBO_UID, weiboUid);
	}
	
	public static String getWeiboUid(Context context){
		return getString(context, PREF_KEY_WEIBO_UID, "");
	}
	
	public static void removeWeiboUid(Context context){
		removeString(context, PREF_KEY_WEIBO_UID);
	}
	
	public static void saveWeiboToken(Context context, String weiboToken){
		saveString(context, PREF_KEY_WEIBO_TOKEN, weiboToken);
	}
	
	public static String getWeiboToken(Context context){
		return getString(context, PREF_KEY_WEIBO_TOKEN, "");
	}
	
	public static void removeWeiboToken(Context context){
		removeString(context, PREF_KEY_WEIBO_TOKEN);
	}
	
	public static void saveWeiboScreenName(Context context, String weiboScreenName){
		saveString(context, PREF_KEY_WEIBO_SCREEN_NAME, weiboScreenName);
	}
	
	public static String getWeiboScreenName(Context context){
		return getString(context, PREF_KEY_WEIBO_SCREEN_NAME, "");
	}
	
	public static void removeWeiboScreenName(Context context){
		removeString(context, PREF_KEY_WEIBO_SCREEN_NAME);
	}
	
	public static void saveWeiboTokenSecret(Context context, String weiboTokenSecret){
		saveString(context, PREF_KEY_WEIBO_TOKEN_SECRET, weiboTokenSecret);
	}
	
	public static String getWeiboTokenSecret(Context context){
		return getString(context, PREF_KEY_WEIBO_TOKEN_SECRET, "");
	}
	
	public static void removeWeiboTokenSecret(Context context){
		removeString(context, PREF_KEY_WEIBO_TOKEN_SECRET);
	}
	
	public static void saveWeiboExpiresTime(Context context, long expiresTimeStamp){
		saveLong(context, PREF_KEY_WEIBO_EXPIRES_IN, expiresTimeStamp);
	}
	
	/**
	 * Returns 0 when nothing is stored or no user id is set.
	 */
	public static long getWeiboExpiresTime(Context context) {
		return getLong(context, PREF_KEY_WEIBO_EXPIRES_IN, 0l);
	}
	
	public static void removeWeiboExpiresTime(Context context){
		removeLong(context, PREF_KEY_WEIBO_EXPIRES_IN);
	}
	
	public static void saveWeiboFollowYuncai(Context context, boolean result){
		saveBoolean(context, PREF_KEY_WEIBO_FOLLOW_YUNCAI, result);
	}
	
	public static boolean getWeiboFollowYuncai(Context context){
		return getBoolean(context, PREF_KEY_WEIBO_FOLLOW_YUNCAI, false);
	}
	
	public static void saveLoginMail(Context context, String loginMail){
		saveString(context, PREF_KEY_EMAIL, loginMail);
	}
	
	public static String getLoginMail(Context context){
		return getString(context, PREF_KEY_EMAIL, "");
	}
	
	public static void saveLoginMobile(Context context, String mobile){
		saveString(context, PREF_KEY_MOBILE, mobile);
	}
	
	public static String getLoginMobile(Context context){
		return getString(context, PREF_KEY_MOBILE, "");
	}
	
	public static void saveAccessToken(Context context, String accessToken){
		saveString(context, PREF_KEY_ACCESS_TOKEN, accessToken);
	}
	
	public static String getAccessToken(Context context){
		return getString(context, PREF_KEY_ACCESS_TOKEN, "");
	}
	
	public static void saveLoginType(Context context, String lastLoginType){
		saveString(context, PREF_KEY_LAST_LOGIN_TYPE, lastLoginType);
	}
	
	/**
	 * Unlike the other string getters, the caller supplies the fallback. That fallback is also
	 * returned while no user id is stored.
	 */
	public static String getLoginType(Context context, String defaultLoginType){
		return getString(context, PREF_KEY_LAST_LOGIN_TYPE, defaultLoginType);
	}
	
	public static void saveScreenName(Context context, String screenName){
		saveString(context, PREF_KEY_SCREEN_NAME, screenName);
	}
	
	public static String getScreenName(Context context){
		return getString(context, PREF_KEY_SCREEN_NAME, "");
	}
	
	public static void saveAvatarUrl(Context context, String avatarUrl){
		saveString(context, PREF_KEY_AVATAR_URL, avatarUrl);
	}
	
	public static String getAvatarUrl(Context context){
		return getString(context, PREF_KEY_AVATAR_URL, "");
	}
	
	public static void saveSelfIntroduction(Context context, String selfIntroduction){
		saveString(context, PREF_KEY_SELF_INTRODUCTION, selfIntroduction);
	}
	
	public static String getSelfIntroduction(Context context){
		return getString(context, PREF_KEY_SELF_INTRODUCTION, "");
	}
	
	public static void saveGender(Context context, String selfIntroduction){
		saveString(context, PREF_KEY_GENDER, selfIntroduction);
	}
	
	public static String getGender(Context context){
		return getString(context, PREF_KEY_GENDER, "");
	}
	
	public static void saveBirthday(Context context, String birthday){
		saveString(context, PREF_KEY_BIRTHDAY, birthday);
	}
	
	public static String getBirthday(Context context){
		return getString(context, PREF_KEY_BIRTHDAY, "");
	}
	
	public static void saveAllowPublishMarker(Context context, boolean allow){
		saveBoolean(context, PREF_KEY_ALLOW_PUBLISH, allow);
	}
	
	public static boolean getAllowPublishMarker(Context context){
		return getBoolean(context, PREF_KEY_ALLOW_PUBLISH, false);
	}
	
	public static void saveHomeUrl(Context context, String homeUrl){
		saveString(context, PREF_KEY_HOME_URL, homeUrl);
	}
	
	/**
	 * The only string getter with a non-empty fallback. A fixed URL is returned both when no user
	 * is set and when the user has never saved one.
	 */
	public static String getHomeUrl(Context context){
		return getString(context, PREF_KEY_HOME_URL, "http://www.homepage.example");
	}
	
	public static void saveMyVideoCount(Context context, long videCount){
		saveLong(context, PREF_KEY_MY_VIDEO_COUNT, videCount);
	}
	
	public static long getMyVideoCount(Context context){
		// The literal 0 is widened to long, so the fallback is 0L.
		return getLong(context, PREF_KEY_MY_VIDEO_COUNT, 0);
	}
	
	public static void saveAlreadyWarnUserPublicVideo(Context context, boolean already){
		saveBoolean(context, PREF_KEY_ALERDAY_WARN_USER_PUBLIC_VIDEO, already);
	}
	
	public static boolean getAlreadyWarnUserPublicVideo(Context context){
		return getBoolean(context, PREF_KEY_ALERDAY_WARN_USER_PUBLIC_VIDEO, false);
	}
	
	public static void saveYuncaiFirstTimeShow(Context context, boolean firstTime){
		saveBoolean(context, PREF_KEY_YUNCAI_FIRST_TIME_SHOW, firstTime);
	}	
	
	/**
	 * Defaults to true, so each newly seen user id starts as first-time until false is saved in
	 * that user's file.
	 */
	public static boolean getYuncaiFirstTimeShow(Context context){
		return getBoolean(context, PREF_KEY_YUNCAI_FIRST_TIME_SHOW, true);
	}
	
	public static void saveConversationMessageSendType(Context context, long type){
		saveLong(context, PREF_KEY_CONVERSATION_MESSAGE_SEND_TYPE, type);
	}
	
	public static long getConversationMessageSendType(Context context){
		// Returns 0 until a send type has been saved for the current user.
		return getLong(context, PREF_KEY_CONVERSATION_MESSAGE_SEND_TYPE, 0);
	}
	
	public static void saveSyncServiceVersion(Context context, long syncVersion){
		saveLong(context, PREF_KEY_SYNC_SERVICE_VERSION, syncVersion);
	}
	
	public static long getSyncServiceVersion(Context context){
		return getLong(context, PREF_KEY_SYNC_SERVICE_VERSION, 0);
	}
	
	/**
	 * Two-step lookup. It reads the current id from the default store, then reads the key from
	 * that user's file. With an empty id it returns defaultValue without opening any user file.
	 */
	private static String getString(Context context, String key, String defaultValue){
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		String userId = p.getString(PREF_KEY_UID, "");
		if(!TextUtils.isEmpty(userId)){
			p = getPreference(context, userId);
			return p.getString(key, defaultValue);
		}
		return defaultValue;
	}
	
	/**
	 * With no stored user id the value is dropped without error, so the caller gets no sign that
	 * nothing was saved.
	 */
	private static void saveString(Context context, String key, String value){
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		String userId = p.getString(PREF_KEY_UID, "");
		if(!TextUtils.isEmpty(userId)){
			p = getPreference(context, userId);
			Editor editor = p.edit();
			editor.putString(key, value);
			editor.commit();
		}
	}
	
	private static void removeString(Context context, String key){
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = p.edit();
		editor.remove(key);
		editor.commit();
	}
	
	/**
	 * Same id-then-file lookup as getString, for booleans.
	 */
	private static boolean getBoolean(Context context, String key, boolean defaultValue){
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		String userId = p.getString(PREF_KEY_UID, "");
		if(!TextUtils.isEmpty(userId)){
			p = getPreference(context, userId);
			return p.getBoolean(key, defaultValue);
		}
		return defaultValue;
	}
	
	/**
	 * Like saveString, this writes nothing while no user id is stored.
	 */
	private static void saveBoolean(Context context, String key, boolean value){
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		String userId = p.getString(PREF_KEY_UID, "");
		if(!TextUtils.isEmpty(userId)){
			p = getPreference(context, userId);
			Editor editor = p.edit();
			editor.putBoolean(key, value);
			editor.commit();
		}
	}
	
	/**
	 * Same lookup pattern for longs. A key stored with another type throws ClassCastException
	 * instead of returning the default.
	 */
	private static long getLong(Context context, String key, long defaultValue){
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		String userId = p.getString(PREF_KEY_UID, "");
		if(!TextUtils.isEmpty(userId)){
			p = getPreference(context, userId);
			return p.getLong(key, defaultValue);
		}
		return defaultValue;
	}
	
	/**
	 * Writes synchronously with commit() into the current user's file, or nothing at all when no
	 * id is stored.
	 */
	private static void saveLong(Context context, String key, long value){
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		String userId = p.getString(PREF_KEY_UID, "");
		if(!TextUtils.isEmpty(userId)){
			p = getPreference(context, userId);
			Editor editor = p.edit();
			editor.putLong(key, value);
			editor.commit();
		}
	}
	
	private static void removeLong(Context context, String key){
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = p.edit();
		editor.remove(key);
		editor.commit();
	}
}
