/*
 * Builds requests to one API host. Timeline queries go through HttpRequestUtils on AsyncTask's
 * thread pool. The timestamp upload runs its own AsyncTask: it extracts sample stamps from a local
 * file and sends them in a PUT signed with a random handler number. Callers get results only
 * through the ResponseHandler they pass in, as success or failure callbacks. A single lazily
 * created instance is shared.
 */
package com.elromex.live255.api;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.elromex.libbridge.Md5Utils;
import com.elromex.libbridge.StreamServiceHandler;
import com.elromex.live255.preference.GlobalPreference;
import com.elromex.live255.preference.UserPreference;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressWarnings("deprecation")
public class VideoAPIClient {
    
    private static final String API_HOST = "https://videoapi.example";

    /*--- Instance ---*/
    private static VideoAPIClient mInstance = null;
    
    /**
     * Synchronized so that two threads calling at once cannot each create an instance.
     */
    public static synchronized VideoAPIClient instance() {
        if(null == mInstance) {
            mInstance = new VideoAPIClient();
        }
        return mInstance;
    }
    
    // Generate 16bit int from 1 ~ 65526
    private int randInt() {
        // nextInt(65526) yields 0..65525, and adding 1 gives a value from 1 to 65526 inclusive. A
        // fresh Random is built on each call.
        return new Random().nextInt((65526 - 1) + 1) + 1;
    }
    
    public void uploadVideoSampleTimestamps(String server, String localPath, ResponseHandler responseHandler) {
        // The thread pool lets the upload run alongside other tasks instead of waiting on the
        // serial default executor. The argument order matters: doInBackground reads the server
        // from params[0] and the local path from params[1].
        new UploadVideoTimestampsTask(responseHandler).executeOnExecutor(UploadVideoTimestampsTask.THREAD_POOL_EXECUTOR, 
                server, localPath);
    }
    
    /*----------  time line ----------*/
    public void timelineWithChannel(
            Context context, String channel, String sort, Integer before, Integer after, ResponseHandler handler) {
        try {
            // Each non-null argument becomes one URL-encoded key=value pair, and null arguments
            // are left out. For example, channel "a b" with before 5 gives "channel=a+b&before=5".
            StringBuilder stringBuilder = new StringBuilder();
            if(null != channel) {
                appendURLArgument(stringBuilder, "channel", channel);
            }
            if(null != sort) {
                appendURLArgument(stringBuilder, "sort", sort);
            }
            if(null != before) {
                appendURLArgument(stringBuilder, "before", String.valueOf(before));
            }
            if(null != after) {
                appendURLArgument(stringBuilder, "after", String.valueOf(after));
            }
            
            String url = null;
            // With a stored access token, the /api path is used with just the filter arguments.
            // Without one, the request goes to /webapi and carries provider, identity and
            // signature, appended after the filters in that order.
            if (!TextUtils.isEmpty(UserPreference.getAccessToken(context))) {
                url = API_HOST + "/api/timeline?" + stringBuilder.toString();
            } else {
                appendURLArgument(stringBuilder, "provider", "app");
                String identity = GlobalPreference.getYuncaiUUID(context);
                appendURLArgument(stringBuilder, "identity", identity);
                String signature = Md5Utils.makeYuncaiSignature(identity, "app");
                appendURLArgument(stringBuilder, "signature", signature);
                url = API_HOST + "/webapi/timeline?" + stringBuilder.toString();
            }
            
            HttpRequestUtils.getRequest(handler, AsyncTask.THREAD_POOL_EXECUTOR, url);
            
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so the checked exception is
            // rethrown unchecked and callers need not declare it.
            throw new RuntimeException("Url encoding error: " + e.getMessage());
        }
    }

    public void getTimelineListCount(ResponseHandler responseHandler) {
        String url = API_HOST + "/api/video/settings";
        HttpRequestUtils.getRequest(responseHandler, AsyncTask.THREAD_POOL_EXECUTOR, url);
    }
    
    private void appendURLArgument(
            StringBuilder stringBuilder, String key, String value) 
            throws UnsupportedEncodingException {
        // The separator is written only before the second and later pairs, so the query never
        // begins with "&".
        if (stringBuilder.length() > 0) {
            stringBuilder.append("&");
        }
        stringBuilder.append(URLEncoder.encode(key, "UTF-8"))
                      .append("=")
                      .append(URLEncoder.encode(value, "UTF-8"));
    }
    
    private class UploadVideoTimestampsTask extends AsyncTask<Object, Void, Integer> {
        
        ResponseHandler mResponseHandler;

        UploadVideoTimestampsTask(ResponseHandler responseHandler) {
            mResponseHandler = responseHandler;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Object... params) {
            // Expect parameter here.
            // params[0] => server
            // params[1] => localPath
            
            String localPath = (String)params[1];
            // Stays 404 when no stamps can be extracted. onPostExecute treats any value other than
            // 200 as failure.
            int httpStatus = 404; // HTTP Not Found
            
            // Step 1. Extract video sample stamps from the local file.
            byte[] sampleStamps = StreamServiceHandler.instance().extractVideoSampleStamp(localPath);
            // A null or empty extraction ends the task before any network work is done.
            if(null == sampleStamps || sampleStamps.length == 0) {
                return httpStatus;
            }
            
            // Step 2. Upload sample stamps to server.
            int handler = randInt(); // randomly generate one number for handler.
            String signature = Md5Utils.makeUploadTimestampSignature(handler);
            String putURI = String.format("%s.adm?c=%d&s=%s", (String)params[0], handler, signature);
            
            // create PUT connection
            HttpPut putRequest = new HttpPut(putURI);
            // setup user-agent
            String userAgent = UserAPIClient.instance().getDefaultUserAgent();
            if(null != userAgent) {
                putRequest.setHeader("User-Agent", userAgent);
            }
            
            ByteArrayEntity byteArrayEntity = new ByteArrayEntity(sampleStamps);
            putRequest.setEntity(byteArrayEntity);
            
            try {
                // A new client is created for each upload. Turning off expect-continue sends the
                // body together with the headers instead of first waiting for a 100 Continue
                // reply.
                HttpClient client = new DefaultHttpClient();
                // Turn off Expect: Continue
                client.getParams().setParameter("http.protocol.expect-continue", false);
                // Connect
                HttpResponse response = client.execute(putRequest);
                // Get Status Code
                httpStatus = response.getStatusLine().getStatusCode();
            } catch (IOException e) {
                // Mapping I/O errors to 500 sends them down the same onFailure path as an error
                // reply from the server.
                httpStatus = 500; // Server Error.
            }
            
            return httpStatus;
        }

        @Override
        protected void onPostExecute(Integer httpStatus) {
            // Only exactly 200 counts as success, so replies such as 201 or 204 go to onFailure.
            // Both callbacks receive null and run on the main thread.
            if(200 == httpStatus) {
                // successful
                if(null != mResponseHandler) {
                    mResponseHandler.onSuccess(null);
                }
            } else {
                // failed
                if(null != mResponseHandler) {
                    mResponseHandler.onFailure(null);
                }
            }
        }
    }
}
