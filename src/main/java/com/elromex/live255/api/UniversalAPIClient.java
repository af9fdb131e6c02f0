/*
 * Shared client for the version-check endpoint. It builds a UTF-8 query of version and os=Android
 * and sends it as a GET on AsyncTask's thread pool, reporting failures to APIErrorHandler before
 * forwarding them.
 */
package com.elromex.live255.api;

import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class UniversalAPIClient {
    private static UniversalAPIClient mInstance = null;
    private static final String API_HOST = "https://chat-backend.example";
    
	public static synchronized UniversalAPIClient instance() {
	    if (mInstance == null) {
	        mInstance = new UniversalAPIClient();
	    }
	    return mInstance;
	}
	
	public void checkNewVersion(String version, 
			final ResponseHandler responseHandler) {
		try {
			StringBuilder sb = new StringBuilder();
			// version must be non-null, because URLEncoder.encode throws on null.
			appendURLArgument(sb, "version", version);
			appendURLArgument(sb, "os", "Android");
			HttpRequestUtils.getRequest(
				new ResponseHandler() {
					@Override
					public void onSuccess(JSONObject succeedData) {
						responseHandler.onSuccess(succeedData);
					}

					@Override
					public void onFailure(JSONObject failData) {
						APIErrorHandler.report(failData);
						responseHandler.onFailure(failData);
					}
				}, 
				AsyncTask.THREAD_POOL_EXECUTOR, 
				API_HOST + "/api/user/version?" + sb.toString());
		} catch (UnsupportedEncodingException e) {
		    // Here an encoding failure only prints the trace, so no request is sent and the
		    // handler is never called.
		    e.printStackTrace();
		}
	}
	
    private void appendURLArgument(StringBuilder sb, 
    		String key, String value) throws UnsupportedEncodingException {
        if (sb.length() > 0) {
            sb.append("&");
        }
        sb.append(URLEncoder.encode(key, "UTF-8"));
        sb.append("=");
        sb.append(URLEncoder.encode(value, "UTF-8"));
    }
}
