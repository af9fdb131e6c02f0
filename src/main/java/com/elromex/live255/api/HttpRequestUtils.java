/*
 * Runs HTTP requests off the main thread and reports the outcome through a ResponseHandler. Each
 * public helper creates a new AsyncTask subclass for its verb and starts it on an executor.
 * doInBackground builds the request from the arguments: URL first, then a form list for POST or an
 * optional Bundle turned into a query string for GET and DELETE. The shared doRequest then adds
 * headers, executes the request and parses the body into mJson. onPostExecute runs afterwards on
 * the main thread and calls onSuccess only for status 200, otherwise onFailure; the access token
 * and user agent are read from UserAPIClient for each request.
 */
package com.elromex.live255.api;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestUtils {

    /**
     * POST task: params[0] is the URL, and params[1] must be the List<NameValuePair> that is sent
     * as a UTF-8 form body.
     */
    private static class HttpPostTask extends HttpRequestTask {
        HttpPostTask(ResponseHandler responseHandler) {
            super(responseHandler);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected Integer doInBackground(Object... params) {
            String relativeUrl = (String) params[0];
            HttpPost method = new HttpPost(relativeUrl);

            List<NameValuePair> httpParams = (List<NameValuePair>) params[1];
            try {
                method.setEntity(new UrlEncodedFormEntity(httpParams, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // Rethrown as unchecked because doInBackground declares no checked exceptions.
                throw new RuntimeException("Url encoding error: " + e.getMessage());
            }

            return doRequest(method);
        }
    }

    /**
     * DELETE task: when params[1] is present it must be a Bundle, and the string built from it is
     * appended directly to the URL with no separator added here.
     */
    private static class HttpDeleteTask extends HttpRequestTask {
        HttpDeleteTask(ResponseHandler responseHandler) {
            super(responseHandler);
        }

        @Override
        protected Integer doInBackground(Object... params) {
            String relativeUrl = (String) params[0];
            HttpDelete method;
            if (params.length > 1) {
                Bundle httpParams = (Bundle) params[1];
                String params_str = buildQueryString(httpParams);

                method = new HttpDelete(relativeUrl + "" + params_str);
            } else
                method = new HttpDelete(relativeUrl);

            return doRequest(method);
        }
    }

    /**
     * GET task with the same argument layout as the DELETE task; it is the only public task class
     * here.
     */
    public static class HttpGetTask extends HttpRequestTask {
        HttpGetTask(ResponseHandler responseHandler) {
            super(responseHandler);
        }

        @Override
        protected Integer doInBackground(Object... params) {
            String relativeUrl = (String) params[0];
            HttpGet method;
            if (params.length > 1) {
                Bundle httpParams = (Bundle) params[1];
                String params_str = buildQueryString(httpParams);

                method = new HttpGet(relativeUrl + "" + params_str);
            } else
                method = new HttpGet(relativeUrl);

            return doRequest(method);
        }
    }

    /**
     * Shared base class holding the caller's handler and the parsed body. doInBackground fills
     * mJson on the worker thread, and onPostExecute reads it on the main thread after the
     * background work finishes.
     */
    private abstract static class HttpRequestTask extends
            AsyncTask<Object, Void, Integer> {
        ResponseHandler mResponseHandler;
        /**
         * Stays null when the body is empty, the status is neither 200 nor 400 or above, or the
         * connection or parsing fails, so handlers can receive null.
         */
        JSONObject mJson;

        HttpRequestTask(ResponseHandler responseHandler) {
            this.mResponseHandler = responseHandler;
        }

        @Override
        protected void onPreExecute() {
            
        }

        /**
         * Runs synchronously on the worker thread and returns the status that onPostExecute
         * branches on. HttpClientUtils picks the client per URL, and Expect: 100-continue is
         * switched off so request bodies are sent without waiting for an interim reply.
         */
        protected int doRequest(HttpUriRequest method) {
            method.setHeader("ACCEPT", "application/json");
            method.setHeader("User-Agent", getDefaultUserAgent());
            method.setHeader("X-Access-Token", getAccessToken());

            int status_code;
            try {
                HttpClient httpClient = HttpClientUtils.getHttpClient(method.getURI().toString());
                httpClient.getParams().setParameter(
                        CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
                HttpResponse httpResponse = httpClient.execute(method);

                status_code = httpResponse.getStatusLine().getStatusCode();

                // Bodies are read only for 200 and for statuses of 400 or more. For example, a 404
                // with a JSON error body fills mJson for onFailure, while a 204 leaves it null.
                if (status_code == HttpStatus.SC_OK
                        || status_code == HttpStatus.SC_BAD_REQUEST
                        || status_code == HttpStatus.SC_UNAUTHORIZED
                        || status_code >= 400) {
                    String str = EntityUtils.toString(httpResponse.getEntity());

                    if (str.length() > 0) {
                        // Wrap a top-level JSON array so it can be parsed as an object
                        if (str.charAt(0) == '[') {
                            // For example, a body of [1,2] becomes {"result": [1,2]}, so callers
                            // read the array under the "result" key.
                            str = "{\"result\": " + str + "}";
                        }
                        mJson = new JSONObject(str);
                    }
                }

            } catch (IOException e) {
                // Network errors are reported as 500 and unparsable bodies as 400, so both reach
                // onFailure. mJson stays null in both cases because it is assigned only after a
                // successful parse, even when the server replied 200.
                status_code = HttpStatus.SC_INTERNAL_SERVER_ERROR;
            } catch (JSONException e) {
                status_code = HttpStatus.SC_BAD_REQUEST;
            }

            return status_code;
        }

        @Override
        protected void onPostExecute(Integer status_code) {
            // Only an exact 200 counts as success, so other 2xx codes such as 201 go to onFailure;
            // with a null handler the result is simply dropped.
            if (status_code == HttpStatus.SC_OK) {
                if (mResponseHandler != null)
                    mResponseHandler.onSuccess(mJson);
            } else {
                if (mResponseHandler != null)
                    mResponseHandler.onFailure(mJson);
            }
        }
    }

    /**
     * Each helper creates a fresh task because an AsyncTask instance can be executed only once;
     * the executor argument decides whether requests run in parallel or one after another.
     */
    public static void postRequest(ResponseHandler responseHandler,
            Executor executor, String relativeUrl, List<NameValuePair> httpParams) {
        HttpPostTask post = new HttpPostTask(responseHandler);
        post.executeOnExecutor(executor, relativeUrl, httpParams);
    }

    public static void getRequest(ResponseHandler responseHandler,
            Executor executor, String relativeUrl) {
        HttpGetTask get = new HttpGetTask(responseHandler);
        get.executeOnExecutor(executor, relativeUrl);
    }

    public static void getRequest(ResponseHandler responseHandler,
            Executor executor, String relativeUrl, Bundle httpParams) {
        HttpGetTask get = new HttpGetTask(responseHandler);
        get.executeOnExecutor(executor, relativeUrl, httpParams);
    }

    /**
     * Overloads without an executor argument run on AsyncTask's shared thread pool.
     */
    public static void getRequest(ResponseHandler responseHandler,
            String relativeUrl, Bundle httpParams) {
        HttpGetTask get = new HttpGetTask(responseHandler);
        get.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, relativeUrl, httpParams);
    }

    public static void deleteRequest(ResponseHandler responseHandler,
            String relativeUrl, Bundle httpParams) {
        HttpDeleteTask delete = new HttpDeleteTask(responseHandler);
        delete.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, relativeUrl, httpParams);
    }

    public static void deleteRequest(ResponseHandler responseHandler,
            Executor executor, String relativeUrl) {
        HttpDeleteTask delete = new HttpDeleteTask(responseHandler);
        delete.executeOnExecutor(executor, relativeUrl);
    }

    /**
     * Read again for each request, so a token changed on UserAPIClient takes effect from the next
     * call.
     */
    private static String getAccessToken() {
        return UserAPIClient.instance().getAccessToken();
    }
    
    private static String getDefaultUserAgent() {
        return UserAPIClient.instance().getDefaultUserAgent();
    }

    /**
     * Adds each Bundle key with the value from getString, letting Uri.Builder encode both, so the
     * Bundle is expected to hold string values.
     */
    private static final String buildQueryString(Bundle b) {
        Uri.Builder builder = new Uri.Builder();

        for (String key : b.keySet()) {
            builder.appendQueryParameter(key, b.getString(key));
        }

        return builder.toString();
    }    
}
