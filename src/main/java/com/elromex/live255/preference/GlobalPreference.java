/*
 * Keeps app-wide settings that do not depend on which user is signed in, all in the default
 * SharedPreferences store of the given Context. Each public getter or saver pairs one fixed key
 * with one of four typed helpers at the bottom of the file. Each helper looks the store up afresh
 * on every call, so nothing is cached in the class. Getters fall back to a fixed default when the
 * key was never written. Savers write synchronously through commit(), so a value saved on one line
 * can be read back on the next.
 */
package com.elromex.live255.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Static-only holder with no instance state. Every method needs a Context only to reach the
 * default SharedPreferences file.
 */
public final class GlobalPreference {

	/**
	 * These key strings are the names stored on disk. Renaming one makes existing installs lose
	 * the saved value and see the getter's default instead.
	 */
	private static final String PREF_KEY_APP_UUID = "yuncai_uuid";
	private static final String PREF_KEY_LAST_LOCATION_LONGITUDE = "last_location_lng";
	private static final String PREF_KEY_LAST_LOCATION_LATITUDE = "last_location_lat";
	private static final String PREF_KEY_NEED_UPDATE_CONTACT = "need_update_contact";
	private static final String PREF_KEY_CONTACT_MAX_COUNT = "contact_max_count";
	private static final String PREF_KEY_TIMELINE_LIST_COUNT = "timeline_list_count";
	private static final String PREF_KEY_NEED_UPDATE_BLACK_LIST = "need_update_black_list";
	private static final String PREF_KEY_GEXIN_APN_TOKEN = "gexin_apn_token";
	private static final String PREF_KEY_SAVE_ALBUM = "save_album";
	private static final String PREF_KEY_ALLOW_RECEIVE_REMOTE_MESSAGE = "allow_receive_remote_message";
	private static final String PREF_KEY_SELECT_CONTACT_FROM_ADDRESSBOOK = "select_contact_from_addressbook";
	private static final String PREF_KEY_LAST_TIME_LOGIN_WEIBO_UID = "last_time_login_weibo_uid";
	private static final String PREF_KEY_LAST_TIME_CHECK_NEW_VERSION_TIME_STAMP = "last_time_check_new_version_time_stamp";
	private static final String PREF_KEY_LAST_TIME_CHECK_GPS_ENABLED = "last_time_check_gps_enabled";
	private static final String PREF_KEY_LAST_TIME_UPDATE_LOCATION = "last_time_update_location";
	private static final String PREF_KEY_AUDIO_COMMENT_FIRST = "audio_comment_first";
	
	/**
	 * Lazily creates a per-install identifier. The first call finds nothing stored, generates a
	 * random UUID, persists it and returns it. Every later call returns that same stored string
	 * until app data is cleared.
	 */
	public static String getYuncaiUUID(Context context){
		String yuncaiUUID = getString(context, PREF_KEY_APP_UUID, "");
		// TextUtils.isEmpty treats both null and "" as missing, so an empty value somehow saved
		// under this key is replaced with a fresh UUID rather than returned.
		if(TextUtils.isEmpty(yuncaiUUID)){
			yuncaiUUID = UUID.randomUUID().toString();
			saveString(context, PREF_KEY_APP_UUID, yuncaiUUID);
		}
		return yuncaiUUID;
	}
	
	public static void saveLongitude(Context context, String longitude){
		saveString(context, PREF_KEY_LAST_LOCATION_LONGITUDE, longitude);
	}
	
	/**
	 * Coordinates are kept as strings exactly as the caller passed them. An empty string means no
	 * location has been saved yet.
	 */
	public static String getLongitude(Context context){
		return getString(context, PREF_KEY_LAST_LOCATION_LONGITUDE, "");
	}
	
	public static void saveLatitude(Context context, String latitude){
		saveString(context, PREF_KEY_LAST_LOCATION_LATITUDE, latitude);
	}
	
	public static String getLatitude(Context context){
		return getString(context, PREF_KEY_LAST_LOCATION_LATITUDE, "");
	}
	
	public static void saveNeedUpdateContact(Context context, boolean need){
		saveBoolean(context, PREF_KEY_NEED_UPDATE_CONTACT, need);
	}
	
	/**
	 * Defaults to true, so a fresh install reports that a contact update is needed until
	 * saveNeedUpdateContact(false) is called.
	 */
	public static boolean getNeedUpdateContact(Context context){
		return getBoolean(context, PREF_KEY_NEED_UPDATE_CONTACT, true);
	}
	
	public static void saveContactListMaxCount(Context context, int maxCount){
		saveInt(context, PREF_KEY_CONTACT_MAX_COUNT, maxCount);
	}
	
	/**
	 * Returns 150 until a different limit has been saved.
	 */
	public static int getContactListMaxCount(Context context){
		return getInt(context, PREF_KEY_CONTACT_MAX_COUNT, 150);
	}
	
	public static void saveTimelineListCount(Context context, int maxCount){
		saveInt(context, PREF_KEY_TIMELINE_LIST_COUNT, maxCount);
	}
	
	/**
	 * Returns 50 until a different count has been saved.
	 */
	public static int getTimelineListCount(Context context){
		return getInt(context, PREF_KEY_TIMELINE_LIST_COUNT, 50);
	}
	
	public static void saveNeedUpdateBlacklist(Context context, boolean need){
		saveBoolean(context, PREF_KEY_NEED_UPDATE_BLACK_LIST, need);
	}
	
	/**
	 * Like the contact flag, this defaults to true on a fresh install.
	 */
	public static boolean getNeedUpdateBlacklist(Context context){
		return getBoolean(context, PREF_KEY_NEED_UPDATE_BLACK_LIST, true);
	}
	
	public static void saveApnToken(Context context, String apnToken){
		saveString(context, PREF_KEY_GEXIN_APN_TOKEN, apnToken);
	}
	
	public static String getApnToken(Context context){
		return getString(context, PREF_KEY_GEXIN_APN_TOKEN, "");
	}
	
	public static void saveSaveAlbum(Context context, boolean save){
		saveBoolean(context, PREF_KEY_SAVE_ALBUM, save);
	}
	
	public static boolean getSaveAlbum(Context context) {
		return getBoolean(context, PREF_KEY_SAVE_ALBUM, false);
	}
	
	public static void saveAllowReceiveRemoteMessage(Context context, boolean allow){
		saveBoolean(context, PREF_KEY_ALLOW_RECEIVE_REMOTE_MESSAGE, allow);
	}
	
	/**
	 * Defaults to true, so remote messages count as allowed unless the user has explicitly saved
	 * false.
	 */
	public static boolean getAllowReceiveRemoteMessage(Context context){
		return getBoolean(context, PREF_KEY_ALLOW_RECEIVE_REMOTE_MESSAGE, true);
	}
	
	public static void saveSelectContactFromAddressBook(Context context, boolean selectFromAddressBook){
		saveBoolean(context, PREF_KEY_SELECT_CONTACT_FROM_ADDRESSBOOK, selectFromAddressBook);
	}
	
	public static boolean getSelectContactFromAddressBook(Context context){
		return getBoolean(context, PREF_KEY_SELECT_CONTACT_FROM_ADDRESSBOOK, false);
	}
		
	public static void saveLastTimeLoginWeiboUid(Context context, String weiboUid){
		saveString(context, PREF_KEY_LAST_TIME_LOGIN_WEIBO_UID, weiboUid);
	}
	
	public static String getLastTimeLoginWeiboUid(Context context){
		return getString(context, PREF_KEY_LAST_TIME_LOGIN_WEIBO_UID, "");
	}
	
	public static void saveLastTimeCheckNewVersionTimeStamp(Context context, long millisSeconds){
		saveLong(context, PREF_KEY_LAST_TIME_CHECK_NEW_VERSION_TIME_STAMP, millisSeconds);
	}
	
	/**
	 * Returns 0 when no check has been recorded. A caller computing now minus this value therefore
	 * gets the whole current epoch time, which exceeds any normal interval.
	 */
	public static long getLastTimeCheckNewVersionTimeStamp(Context context){
		return getLong(context, PREF_KEY_LAST_TIME_CHECK_NEW_VERSION_TIME_STAMP, 0l);
	}
	
	public static void saveLastTimeCheckGPSEnabled(Context context, long millisSeconds){
		saveLong(context, PREF_KEY_LAST_TIME_CHECK_GPS_ENABLED, millisSeconds);
	}
	
	/**
	 * Same 0 default as the version-check timestamp.
	 */
	public static long getLastTimeCheckGPSEnabled(Context context){
		return getLong(context, PREF_KEY_LAST_TIME_CHECK_GPS_ENABLED, 0l);
	}
	
	public static void saveLastTimeUpdateLocation(Context context, long millisSeconds){
		saveLong(context, PREF_KEY_LAST_TIME_UPDATE_LOCATION, millisSeconds);
	}
	
	/**
	 * Same 0 default as the other timestamps.
	 */
	public static long getLastTimeUpdateLocation(Context context){
		return getLong(context, PREF_KEY_LAST_TIME_UPDATE_LOCATION, 0l);
	}
	
	public static void saveAudioCommentFirst(Context context, boolean setting){
		saveBoolean(context, PREF_KEY_AUDIO_COMMENT_FIRST, setting);
	}
	
	public static boolean getAudioCommentFirst(Context context){
		return getBoolean(context, PREF_KEY_AUDIO_COMMENT_FIRST, false);
	}
	
	/**
	 * Typed read helper shared by all string getters. It returns defaultValue when the key is
	 * absent.
	 */
	private static String getString(Context context, String key, String defaultValue){
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		return p.getString(key, defaultValue);
	}
	
	/**
	 * commit() writes to disk before returning. Its boolean result is ignored, so a failed write
	 * goes unreported to callers.
	 */
	private static void saveString(Context context, String key, String value){
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = p.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	/**
	 * Boolean read helper. The default comes from each public getter, which is why the flags above
	 * differ in what a fresh install sees.
	 */
	private static boolean getBoolean(Context context, String key, boolean defaultValue){
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		return p.getBoolean(key, defaultValue);
	}
	
	private static void saveBoolean(Context context, String key, boolean value){
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = p.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	/**
	 * Int read helper. If a key already holds a value of another type, SharedPreferences throws
	 * ClassCastException rather than returning the default.
	 */
	private static int getInt(Context context, String key, int defaultValue){
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		return p.getInt(key, defaultValue);
	}
	
	private static void saveInt(Context context, String key, int value){
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = p.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	/**
	 * Long read helper used by the three timestamp getters.
	 */
	private static long getLong(Context context, String key, long defaultValue){
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		return p.getLong(key, defaultValue);
	}
	
	/**
	 * Synchronous long write, matching the other save helpers.
	 */
	private static void saveLong(Context context, String key, long value){
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = p.edit();
		editor.putLong(key, value);
		editor.commit();
	}
}
