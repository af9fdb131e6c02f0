/*
 * Sets up native streaming and cache libraries at most once until terminate, using a static flag
 * under synchronized methods. initialize prepares streaming in the storage root, loads the user's
 * stored streaming tasks and opens the video encoder and cache store. It also records the timeline
 * user and starts cache cleanup in the background. terminate closes the store and encoder and
 * clears the flag.
 */
package com.elromex.live255.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.elromex.libbridge.CacheStore;
import com.elromex.libbridge.StreamServiceHandler;
import com.elromex.live255.utils.StorageUtils;
import com.elromex.live255.utils.TimelineUtils;

public class NativeLibInitializer {
	private static final String TAG = NativeLibInitializer.class.getSimpleName();
	private static boolean sInitialized = false;

	public static synchronized void initialize(Context context, String userId, String userAgent) {
		if (sInitialized == false) {
			sInitialized = true;
			
			initPlatoNativeLibraries(context, userId, userAgent);
			TimelineUtils.setLoginUserId(userId);
		}
	}

	public static synchronized void terminate() {
		if (sInitialized) {
			CacheStore.closeStore();
			StreamServiceHandler.CloseVideoEncoder();
			sInitialized = false;
		}
	}

	private static void initPlatoNativeLibraries(Context context,
			final String userId, String userAgent) {
		String documentDir = StorageUtils.getRootDirectory(context);
		StreamServiceHandler.instance().initStreamingLibrary(documentDir, userAgent == null ? "" : userAgent);
		StreamServiceHandler.instance().loadStreamingTasksFromDisk(userId);
		StreamServiceHandler.OpenVideoEncoder();
		// userId must parse as an int, or parseInt throws NumberFormatException; a failed open is
		// only logged.
		if (!CacheStore.openStore(Integer.parseInt(userId), StorageUtils.getRootDirectory(context))) {
			Log.d(TAG, "CacheStore.openStore failed");
		}
		
		AsyncTask<Void, Void, Void> cleanTask = new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				CacheStore.cleanThumbnailCache();
				CacheStore.cleanAvatarCache(TimelineUtils.myOwnLocalAvatarImageName(userId));
				return null;
			};

			protected void onPostExecute(Void result) {

			};
		};
		cleanTask.execute();
	}
}
