/*
 * Handles incoming broadcasts by their integer "action" extra, and only code 10002 is acted on.
 * For that code the "clientid" extra is saved as the token. When remote messages are allowed and a
 * user access token exists, the id is also sent to the server through messageSetting.
 */
package com.elromex.live255.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.elromex.live255.api.MessageAPIClient;
import com.elromex.live255.api.ResponseHandler;
import com.elromex.live255.preference.GlobalPreference;
import com.elromex.live255.preference.UserPreference;

import org.json.JSONObject;

public class GexinSdkMsgReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		switch(bundle.getInt("action")) {
		case 10002:
			// 获取ClientID(CID)
			String cid = bundle.getString("clientid");
			// Saved before the login check, so the id is kept even when no request follows.
			GlobalPreference.saveApnToken(context, cid);
			
			boolean allowRemoteMsg = GlobalPreference.getAllowReceiveRemoteMessage(context);
			String accessToken = UserPreference.getAccessToken(context);
			//用户登陆成功，有了accessToken
			if (allowRemoteMsg && !TextUtils.isEmpty(accessToken)) {
				MessageAPIClient.instance().messageSetting(cid, null, new ResponseHandler() {
					@Override
					public void onSuccess(JSONObject json) {
					}

					@Override
					public void onFailure(JSONObject json) {
						Log.v("GexinSdkMsgReceiver", "message setting failure");
					}
				});				
			}
			break;
			
		default:
			break;
		}
	}
}
