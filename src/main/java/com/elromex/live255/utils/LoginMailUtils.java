/*
 * Validates sign-up input and switches to the main tab screen after login. The password and
 * combined validators show a toast for the first failed rule and return false, while isMailValid
 * only returns the match result. startMainTabActivity stores the app version and starts four
 * server requests whose handlers save settings into GlobalPreference. It then opens
 * MainTabActivity and finishes the calling activity.
 */
package com.elromex.live255.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elromex.live255.R;
import com.elromex.live255.activity.MainTabActivity;
import com.elromex.live255.api.MessageAPIClient;
import com.elromex.live255.api.ResponseHandler;
import com.elromex.live255.api.UserAPIClient;
import com.elromex.live255.api.VideoAPIClient;
import com.elromex.live255.preference.GlobalPreference;
import com.elromex.live255.preference.UserPreference;
import com.elromex.live255.service.AppContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class LoginMailUtils {
	
	static final String TAG = "LoginMailUtils";
	
	
	private static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
			"[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
					"\\@" +
					"[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
					"(" +
					"\\." +
					"[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
					")+"
	);
	
	public static boolean isMailValid(Context context, String mail) {
		Matcher matcher = EMAIL_ADDRESS_PATTERN.matcher(mail);
		return matcher.matches();
	}
	
	public static boolean isPasswordValid(Context context, String passWord, String passWordAgain) {
		final int pswMinLength = 6;
		final int pswMaxLength = 25;
		
		// The match check runs before the length check, so mismatched passwords get only the
		// mismatch toast. Lengths 6 to 25 inclusive pass, so a 5-character password is rejected.
		if (!passWord.equals(passWordAgain)) {
			UIUtilities.showToast(context, context.getString(R.string.repeat_password_diff_password));
			return false;
		} else if (passWord.length() < pswMinLength || passWord.length() > pswMaxLength) {
			UIUtilities.showToast(context, context.getString(R.string.password_invalid));
			return false;
		}
		
		return true;
	}
	
	public static boolean isMailPasswordValid(Context context, String mail, String passWord, String passWordAgain) {
		
		if (!isMailValid(context, mail)) {
			return false;
		}
		
		if (!isPasswordValid(context, passWord, passWordAgain)) {
			return false;
		}
		
		return true;
	}
	
	public static boolean isMailMobilePasswordValid(Context context, String mailMobile, String screenName, String passWord, String passWordAgain) {
		boolean validMail = false;
		boolean validMobile = false;
		if (isMailValid(context, mailMobile)) {
			validMail = true;
		}
		
		// The same value is tried both as an email and as a mobile, and either one passing is
		// enough. Screen name and password are then checked in that order.
		if (ImportContactUtils.isValidMobliePhoneNumber(mailMobile)) {
			validMobile = true;
		}
		
		if (validMail || validMobile) {
			if (screenName.length() == 0) {
				UIUtilities.showToast(context, context.getString(R.string.must_have_screen_name));
				return false;
			}
			
			if (!isPasswordValid(context, passWord, passWordAgain)) {
				return false;
			}
		} else {
			UIUtilities.showToast(context, context.getString(R.string.email_or_mobile_invalid));
			return false;
		}
		
		return true;
	}
	
	public static void startMainTabActivity(final Activity activity) {
		
		UserPreference.saveYuncaiVersion(AppContext.getContext(), PackageInfoUtils.appVersionName());
		
		//添加启动必要的获取服务器端设置的调用
		
		//获取通讯录最大数
		UserAPIClient.instance().getContactsMaxCount(new ResponseHandler() {
			
			@Override
			public void onSuccess(JSONObject json) {
				// getUnsafeInteger returns null for a missing or unconvertible value, so the
				// stored count is only overwritten by a real number.
				Integer contactMaxCount = Json.getUnsafeInteger(json, "contacts_limit");
				if (contactMaxCount != null) {
					GlobalPreference.saveContactListMaxCount(activity, contactMaxCount);
				}
			}
			
			@Override
			public void onFailure(JSONObject json) {
				
			}
		});
		
		//获取时间线列表数
		VideoAPIClient.instance().getTimelineListCount(new ResponseHandler() {
			
			@Override
			public void onSuccess(JSONObject json) {
				Integer timelineCount = Json.getUnsafeInteger(json, "list_size");
				if (timelineCount != null) {
					GlobalPreference.saveTimelineListCount(activity, timelineCount);
				}
			}
			
			@Override
			public void onFailure(JSONObject json) {
				
			}
		});
		
		//向服务器发送通知提供的uid给远端server
		String apnUid = GlobalPreference.getApnToken(activity);
		if (apnUid.length() == 0) {
			apnUid = "#";
		}
		MessageAPIClient.instance().messageSetting(apnUid, null, new ResponseHandler() {
			
			@Override
			public void onSuccess(JSONObject json) {
				
			}
			
			@Override
			public void onFailure(JSONObject json) {
				Log.v(TAG, "message setting failure");
			}
		});
		
		//获取远端消息推送开启状态
		MessageAPIClient.instance().getMessageSetting(new ResponseHandler() {
			
			@Override
			public void onSuccess(JSONObject json) {
		    	final Boolean allow = Json.getBoolean(json, "switch");
		    	// Only a true "switch" is saved, so a false or missing value leaves the stored
		    	// preference unchanged.
		    	if (allow) {
		    		GlobalPreference.saveAllowReceiveRemoteMessage(activity, allow);
		    	}
			}
			
			@Override
			public void onFailure(JSONObject json) {
			}
		});
		
		// The requests above are issued before this switch, and their handlers use the captured
		// activity as the preference Context.
		Intent intent = new Intent(activity, MainTabActivity.class);
		activity.startActivity(intent);
		activity.finish();
	}
}
