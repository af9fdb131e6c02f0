/*
 * Polls the message server every 10 seconds while started and turns each newer response into local
 * broadcasts. start builds a single-thread scheduler whose task posts to the activity's UI thread
 * and calls messagePulling with the last accepted version. handleSyncResponse accepts only a
 * strictly higher version and saves it, then handles inbox conversations, broadcast counters and
 * contact updates in that order. mSyncVersion carries the version between polls, and stop discards
 * the scheduler so a later start makes a new one.
 */
package com.elromex.live255.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.elromex.live255.api.MessageAPIClient;
import com.elromex.live255.api.ResponseHandler;
import com.elromex.live255.model.PLTConversation;
import com.elromex.live255.model.PLTMessage;
import com.elromex.live255.preference.UserPreference;
import com.elromex.live255.utils.Json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class PLTSyncService {
	public final static String INBOX_UPDATED_NOTIFICATION = "com.elromex.live255.sync.INBOX_UPDATED_NOTIFICATION";
	public final static String BROADCAST_UPDATED_NOTIFICATION = "com.elromex.live255.sync.BROADCAST_UPDATED_NOTIFICATION";
	public final static String CONTACT_UPDATED_NOTIFICATION = "com.elromex.live255.sync.CONTACT_UPDATED_NOTIFICATION";
	private final static String TAG = "PLTSyncService";
	private final static int MESSSAGE_SYNCING_INTERVAL = 10;

	private ScheduledExecutorService mSyncScheduler;
	private long mSyncVersion;

	public void start(final Activity context) {
		// A second start while running does nothing; the version is reloaded from preferences only
		// when a new scheduler is made.
		if (mSyncScheduler == null) {
			mSyncScheduler = Executors.newSingleThreadScheduledExecutor();
			mSyncVersion = UserPreference.getSyncServiceVersion(context);
			Runnable syncRequest = new Runnable() {				
				@Override
				public void run() {
					context.runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							MessageAPIClient.instance().messagePulling(mSyncVersion, new ResponseHandler() {								
								@Override
								public void onSuccess(JSONObject json) {
									// Only this check keeps a response from being handled once the
									// activity is finishing.
									if (!context.isFinishing()) {
										handleSyncResponse(context, json);					
									} else {
										Log.d(TAG, "MainTabActivity was destroyed, do nothing");
									}
								}
								
								@Override
								public void onFailure(JSONObject json) {
									Log.e(TAG, "synchronization request failed error: " + (json == null ? "unknown" : json.toString()));
								}
							});
						}
					});
				}
			};	
			// There is no initial delay, so the first poll runs at once. The task only posts to
			// the UI thread and returns, so scheduled runs keep a 10-second pace however long a
			// request takes.
			mSyncScheduler.scheduleAtFixedRate(syncRequest, 0, MESSSAGE_SYNCING_INTERVAL, TimeUnit.SECONDS);
		}
	}

	public void stop() {
		if (mSyncScheduler != null) {
			mSyncScheduler.shutdown();
			mSyncScheduler = null;
		}
	}

	private void handleSyncResponse(Context context, JSONObject response) {
		long oldVersion = mSyncVersion;
		mSyncVersion = Json.getLong(response, "version");
		// Example: with 120 stored, a response of 118 or 120 restores 120 and skips all handling;
		// 125 is saved and processed.
		if (oldVersion >= mSyncVersion) {
			mSyncVersion = oldVersion;
			return;
		} 

		UserPreference.saveSyncServiceVersion(context, mSyncVersion);

		//handle inbox messages
		JSONArray conversationMessages = Json.getJSONArray(response, "inbox");
		if (conversationMessages != null && conversationMessages.length() > 0) {
			handleInboxChanges(conversationMessages);
		}

		//handle broadcast messages
		JSONObject broadcastMessages = Json.getJSONObject(response, "bc");
		if (broadcastMessages != null) {
			int unreadMessageCount = Json.getInteger(broadcastMessages, "unread");
			int unseenBroadcastCount = Json.getInteger(broadcastMessages, "timeline");
			handleBroadcastChanges(broadcastMessages, unreadMessageCount, unseenBroadcastCount);
		}

		// 每次更新，都检查一下
		//handle contacts message
		int contactsUpdated = Json.getInteger(response, "contacts");
		handleContactChanges(contactsUpdated);
	}

	private void handleInboxChanges(JSONArray conversationMessages) {
		LinkedHashMap<PLTConversation,List<PLTMessage>> messageChanges = new LinkedHashMap<PLTConversation,List<PLTMessage>>();

		for (int i = 0; i < conversationMessages.length(); i++) {
			JSONObject conversation = Json.getJSONObject(conversationMessages, i);

			ArrayList<PLTMessage> newMessages = new ArrayList<PLTMessage>();
			JSONArray messages = Json.getJSONArray(conversation, "messages");

			for (int j = 0; j < messages.length(); j++) {
				JSONObject message = Json.getJSONObject(messages, j);
				//save message
				PLTMessage messageItem = new PLTMessage();					
				try {
					messageItem.setValuesFromJson(message);
				} catch (IllegalArgumentException e) {
					// A message that setValuesFromJson rejects is skipped; messages whose save()
					// returns false are left out of the change list.
					continue;
				}
				boolean saved = messageItem.save();
				if (saved) {
					// Inserting at the front reverses server order: [m1, m2, m3] becomes [m3, m2,
					// m1]. The last element read below is therefore m1, the first in the server
					// array.
					newMessages.add(0, messageItem);
				}					
			}

			if (newMessages.size() > 0) {
				int conversationId = Json.getInteger(conversation, "_id");
				PLTConversation conversationItem = PLTConversation.findConversation(conversationId);
				// A conversation not found by its _id is created new and filled from the same
				// JSON.
				if (conversationItem == null) {
					conversationItem = new PLTConversation();
				}
				conversationItem.setValuesFromJson(conversation);
				PLTMessage latestMessage = newMessages.get(newMessages.size() - 1);
				conversationItem.setModifiedAt(latestMessage.getCreatedAt());
				conversationItem.save();

				// The LinkedHashMap keeps conversations in response order and is sent whole as the
				// serializable "changes" extra.
				messageChanges.put(conversationItem, newMessages);
			}				
		}		

		if (messageChanges.size() > 0) {
			Intent intent = new Intent(INBOX_UPDATED_NOTIFICATION);
			intent.putExtra("changes", messageChanges);		
			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(AppContext.getContext());
			localBroadcastManager.sendBroadcast(intent);		
		}
	}

	private void handleBroadcastChanges(JSONObject broadcastMessages, int unreadMessageCount, int unseenBroadcastCount) {
		// One broadcast covers both counters whenever their sum is positive; for example, 0 unread
		// and 3 timeline still sends.
		if (unreadMessageCount + unseenBroadcastCount > 0) {
			Bundle bundle = new Bundle();
			bundle.putInt("unread", unreadMessageCount);
			bundle.putInt("timeline", unseenBroadcastCount);
			Intent intent = new Intent(BROADCAST_UPDATED_NOTIFICATION);
			intent.putExtra("userInfo", bundle);		
			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(AppContext.getContext());
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void handleContactChanges(int contactsUpdated) {
		// The intent carries no data, only the notice that contacts changed.
		if (contactsUpdated > 0) {
			Intent intent = new Intent(CONTACT_UPDATED_NOTIFICATION);
			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(AppContext.getContext());
			localBroadcastManager.sendBroadcast(intent);
		}
	}
}
