package com.elromex.live255.utils;

import android.content.Context;
import android.telephony.SmsManager;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Sends text messages straight through the platform SmsManager, without opening the messaging
 * app.
 */
public class SmsUtils {

	/**
	 * A text longer than one SMS is split into parts and sent as one multipart message. An empty
	 * number or text sends nothing. No delivery report is requested.
	 */
	@SuppressWarnings("deprecation")
	public static void sendSMS(Context context, String phone, String text) {
		if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(text)) {
			return;
		}

		SmsManager smsManager = SmsManager.getDefault();
		ArrayList<String> parts = smsManager.divideMessage(text);
		// sendTextMessage carries one part only, so a longer text needs the multipart call.
		if (parts.size() > 1) {
			// The null intents mean no sent or delivery callback, so a failed send goes unnoticed
			// here.
			smsManager.sendMultipartTextMessage(phone, null, parts, null, null);
		} else {
			smsManager.sendTextMessage(phone, null, text, null, null);
		}
	}
}
