/*
 * Handles API error payloads in one place. report turns the first response with code 401 into a
 * local logout broadcast, then stays silent behind a static latch until reset clears it; pause
 * sets the latch so that 401 responses are ignored. The other helpers read the payload's code or
 * msg field to map 404 to success, detect 412, or pick a toast text.
 */
package com.elromex.live255.api;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.elromex.live255.service.AppContext;
import com.elromex.live255.utils.Json;
import com.elromex.live255.utils.UIUtilities;

import org.json.JSONObject;

public class APIErrorHandler {

    /**
     * Shared by every caller in the process; once it is true, report sends nothing until reset is
     * called.
     */
    private static boolean sInvalidAccessTokenReported = false;

    public static void report(JSONObject data) {
        if (data != null) {
            Integer code = Json.getInteger(data, "code");

            if (code != null && code == 401 && !sInvalidAccessTokenReported) {
                sInvalidAccessTokenReported = true;

                Intent logoutIntent = new Intent("com.elromex.android.activity.BROADCAST_LOGOUT");
                logoutIntent.putExtra("com.elromex.android.activity.EXTRA_LOGOUT_INVALID_TOKEN", true);
                LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(logoutIntent);
            }
        }
    }

    public static void pause() {
        sInvalidAccessTokenReported = true;
    }

    public static void reset() {
        sInvalidAccessTokenReported = false;
    }

    /**
     * A 404 is passed to onSuccess with null data, so the handler must accept null. Any other
     * code, a missing code or null data goes to onFailure with the original payload.
     */
    public static void fakeRemovedCode404AsSuccess(JSONObject data, ResponseHandler handler) {
        if (data != null) {
            Integer code = Json.getInteger(data, "code");
            if (code != null && code == 404) {
                handler.onSuccess(null);
                return;
            }
        }

        handler.onFailure(data);
    }

    public static void showErrorMsg(Context context, JSONObject data, String defaultMsg) {
        String msg = null;
        if (data != null) {
            msg = Json.getString(data, "msg");
        }

        // An empty or missing msg falls back to defaultMsg.
        if (!TextUtils.isEmpty(msg)) {
            UIUtilities.showToast(context, msg);
        } else {
            UIUtilities.showToast(context, defaultMsg);
        }
    }
    
    public static boolean isSNSDuplicateRegister(JSONObject data) {
    	if (data != null) {
    		Integer code = Json.getInteger(data, "code");
    		return (code != null && code.intValue() == 412);
    	}
    	return false;
    }
}
