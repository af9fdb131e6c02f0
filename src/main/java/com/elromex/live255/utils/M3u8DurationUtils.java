/*
 * Fetches an M3U8 playlist in an AsyncTask, has StreamServiceHandler parse its duration, and
 * delivers the result as JSON to NetM3u8Handler callbacks. A request for a URL already being
 * fetched shares that fetch: sDownloadingUrlMap holds the first handler per URL and later handlers
 * are linked into its chain. onPostExecute removes the entry and calls every handler in the chain.
 * An empty URL fails at once without starting a task.
 */
package com.elromex.live255.utils;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.elromex.libbridge.StreamServiceHandler;
import com.elromex.live255.model.M3U8Duration;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public final class M3u8DurationUtils {
	
	private final static String TAG = M3u8DurationUtils.class.getSimpleName();

	private static HashMap<String, NetM3u8Handler> sDownloadingUrlMap = new HashMap<String, M3u8DurationUtils.NetM3u8Handler>();
	
	/**
	 * Inserts the new handler right after the head, so handlers A, B and C requested in that order
	 * are called as A, C, B.
	 */
	private static void makeM3u8HandlerChain(String keyUrl, NetM3u8Handler m3u8Handler) {
		NetM3u8Handler handler = sDownloadingUrlMap.get(keyUrl);
		if (handler != null) {
			NetM3u8Handler nextHandler = handler.getNextHandler();
			handler.setNextHandler(m3u8Handler);
			m3u8Handler.setNextHandler(nextHandler);
		} else {
			sDownloadingUrlMap.put(keyUrl, m3u8Handler);
		}
	}
	
	private static void notifyImageHandlerChainOnSuccess(JSONObject json, NetM3u8Handler m3u8Handler) {
		while (m3u8Handler != null) {
			m3u8Handler.onSuccess(json);
			m3u8Handler = m3u8Handler.getNextHandler();
		}
	}
	
	private static void notifyImageHandlerChainOnFailure(JSONObject json, NetM3u8Handler m3u8Handler) {
		while (m3u8Handler != null) {
			m3u8Handler.onFailure(json);
			m3u8Handler = m3u8Handler.getNextHandler();
		}
	}
	
	public static void getM3u8Duration(String m3u8Url, NetM3u8Handler m3u8Handler) {
		if (!TextUtils.isEmpty(m3u8Url)) {
			if (!sDownloadingUrlMap.containsKey(m3u8Url)) {
				sDownloadingUrlMap.put(m3u8Url, m3u8Handler);
				new M3u8DurationTask(m3u8Url, m3u8Handler).execute();
			} else {
				makeM3u8HandlerChain(m3u8Url, m3u8Handler);
			}
		} else {
			// m3u8Handler is called with null JSON, and no map entry or task is created.
			m3u8Handler.onFailure(null);
		}
	}
	
	public static abstract class NetM3u8Handler {
		
		private NetM3u8Handler mNextHandler;
		
		public abstract void onSuccess(JSONObject json);
		
		public abstract void onFailure(JSONObject json);
		
		private NetM3u8Handler getNextHandler() {
			return mNextHandler;
		}
		
		private void setNextHandler(NetM3u8Handler nextHandler) {
			mNextHandler = nextHandler;
		}
	}
	
	private static class M3u8DurationTask extends AsyncTask<Object, Void, Integer> {
		String mM3u8Url;
		NetM3u8Handler mM3u8Handler;
		JSONObject mJson;

		M3u8DurationTask(String m3u8Url, NetM3u8Handler m3u8Handler) {
			mM3u8Url = m3u8Url;
			mM3u8Handler = m3u8Handler;
		}
		
		@Override
		protected void onPreExecute() {

		}
		
		@Override
		protected Integer doInBackground(Object... params) {

			try {
				URL url = new URL(mM3u8Url);
				URLConnection urlConnection = url.openConnection();
				BufferedInputStream bufferInputStream = new BufferedInputStream(urlConnection.getInputStream());
				
				// Reads the whole body in 1024-byte chunks into a buffer that starts at 64 KiB and
				// grows as needed. The bytes are decoded with the platform default charset.
				ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(65536);
				byte[] byteArray = new byte[1024];
				for (;;) {
						
					int bytesOfRead = bufferInputStream.read(byteArray, 0, byteArray.length);
					if (bytesOfRead == -1)
						break;
					byteArrayBuffer.append(byteArray, 0, bytesOfRead);
				}
				M3U8Duration duration = StreamServiceHandler.instance().parseDuarationFromM3U8(new String(byteArrayBuffer.toByteArray()));
				JSONObject json = new JSONObject(duration.toJson());

				mJson = json;
				return 200;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Only IO and JSON errors reach this return. mJson stays null on this path, so failure
			// handlers receive null.
			return 400;
		}
		
		@Override
		protected void onPostExecute(Integer statusCode) {
			if (statusCode.intValue() == 200 && mJson != null) {
				if (mM3u8Handler != null) {
					// The entry is removed before notifying, so a handler that requests the same
					// URL again starts a new fetch instead of joining this finished chain.
					sDownloadingUrlMap.remove(mM3u8Url);
					M3u8DurationUtils.notifyImageHandlerChainOnSuccess(mJson, mM3u8Handler);
				}
			} else {
				if (mM3u8Handler != null) {
					sDownloadingUrlMap.remove(mM3u8Url);
					M3u8DurationUtils.notifyImageHandlerChainOnFailure(mJson, mM3u8Handler);
					Log.d(TAG, "get m3u8 duration failed: " + mM3u8Url);
				}
			}
		}
	}
}
