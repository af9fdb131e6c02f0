/*
 * Wraps the server's contact-group endpoints. Each public method builds request parameters and
 * passes them either to HttpRequestUtils for a plain GET or POST, or to UserAPIClient's
 * UploadImageTask when an avatar file goes along. Each method returns at once because the request
 * runs on an AsyncTask thread pool. Every call wraps the caller's ResponseHandler in an anonymous
 * handler that forwards successes unchanged and, on failure, first passes the error JSON to
 * APIErrorHandler.report. Group creation, rename, avatar and creator changes all send a JSON
 * string in an "obj" form field to the same group path. Members are added or removed through
 * separate form posts with repeated "member[]" fields.
 */
package com.elromex.live255.api;

import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactAPIClient {
    /**
     * Base address prepended to each endpoint path below, so every request in this class goes to
     * this one host.
     */
    private static final String API_HOST = "https://app.groups.example";
    /**
     * Lazily created shared instance; the class holds no other fields, so all callers share one
     * stateless client.
     */
    private static ContactAPIClient mInstance = null;

    /**
     * synchronized so that two threads arriving together on first use cannot each create an
     * instance; later calls just return the cached one.
     */
    public synchronized static ContactAPIClient instance() {
        if (null == mInstance)
            mInstance = new ContactAPIClient();
        return mInstance;
    }

    /**
     * Creates a group and uploads its avatar in one request. The name and member ids travel as a
     * JSON string in the "obj" field, "desc" labels the file as the avatar, and the file path and
     * target URL are the task's arguments. The outcome reaches the caller only through
     * responseHandler.
     */
    public void addContactGroup(String name, String avatarFile, List<Integer> members, final ResponseHandler responseHandler) {
        try {
            JSONObject objJson = new JSONObject();
            objJson.put("name", name);
            // new JSONArray(members) turns a list such as [3, 7] into the JSON array [3,7], so obj
            // serialises as an object holding name and members [3,7].
            JSONArray arrJson = new JSONArray(members);
            objJson.put("members", arrJson);

            List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
            httpParams.add(new BasicNameValuePair("obj", objJson.toString()));
            httpParams.add(new BasicNameValuePair("desc", "avatar"));

            // UploadImageTask is an inner class of UserAPIClient, so it has to be created through
            // an instance of that client, here its singleton.
            UserAPIClient.UploadImageTask uploadImageTask = UserAPIClient.instance().new UploadImageTask(new ResponseHandler() {

                @Override
                public void onSuccess(JSONObject json) {
                    responseHandler.onSuccess(json);
                }

                @Override
                public void onFailure(JSONObject json) {
                    APIErrorHandler.report(json);
                    responseHandler.onFailure(json);
                }
            }, httpParams);

            // The task takes avatarFile as its first argument and the URL as its second. Running
            // it on the shared thread pool lets it proceed in parallel with other tasks rather
            // than on AsyncTask's default serial executor.
            uploadImageTask.executeOnExecutor(UserAPIClient.UploadImageTask.THREAD_POOL_EXECUTOR, avatarFile, API_HOST + "/api/user/group");
        } catch (JSONException e) {
            e.printStackTrace();
            responseHandler.onFailure(null);
        }
    }

    /**
     * Fetches every group with a plain GET on the group path, without a query string.
     */
    public void getAllContactGroups(final ResponseHandler responseHandler) {
        HttpRequestUtils.getRequest(new ResponseHandler() {

            @Override
            public void onSuccess(JSONObject json) {
                responseHandler.onSuccess(json);
            }

            @Override
            public void onFailure(JSONObject json) {
                APIErrorHandler.report(json);
                responseHandler.onFailure(json);
            }
        }, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST + "/api/user/group");
    }

    /**
     * Fetches one group by id; the id is URL-encoded as gid=<id>, so gid 42 requests the group
     * path followed by ?gid=42.
     */
    public void getContactGroup(int gid, final ResponseHandler responseHandler) {
        try {
            StringBuilder sb = new StringBuilder();
            appendURLArgument(sb, "gid", String.valueOf(gid));
            HttpRequestUtils.getRequest(new ResponseHandler() {

                @Override
                public void onSuccess(JSONObject json) {
                    responseHandler.onSuccess(json);
                }

                @Override
                public void onFailure(JSONObject json) {
                    APIErrorHandler.report(json);
                    responseHandler.onFailure(json);
                }
            }, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST + "/api/user/group?" + sb.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes a single member by posting gid and one member[] entry to the remove path.
     */
    public void removeContactGroupMember(int groupId, int memberId, final ResponseHandler responseHandler) {
        List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
        httpParams.add(new BasicNameValuePair("gid", String.valueOf(groupId)));
        httpParams.add(new BasicNameValuePair("member[]", String.valueOf(memberId)));

        HttpRequestUtils.postRequest(new ResponseHandler() {

            @Override
            public void onSuccess(JSONObject json) {
                responseHandler.onSuccess(json);
            }

            @Override
            public void onFailure(JSONObject json) {
                APIErrorHandler.report(json);
                // Instead of calling onFailure directly, this passes the error JSON and the
                // caller's handler to APIErrorHandler.fakeRemovedCode404AsSuccess, so the callback
                // the caller receives depends on that method.
                APIErrorHandler.fakeRemovedCode404AsSuccess(json, responseHandler);
            }
        }, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST + "/api/user/group/remove", httpParams);
    }

    /**
     * Adds members in one post: gid is sent once, then one member[] pair per id. For example, gid
     * 5 with [3, 7] sends gid=5, member[]=3 and member[]=7. An empty list sends only gid.
     * newMembers must not be null, since the loop iterates it directly.
     */
    public void addContactGroupMembers(int groupId, List<Integer> newMembers, final ResponseHandler responseHandler) {
        List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
        httpParams.add(new BasicNameValuePair("gid", String.valueOf(groupId)));

        for (Integer member : newMembers)
            httpParams.add(new BasicNameValuePair("member[]", String.valueOf(member)));

        HttpRequestUtils.postRequest(new ResponseHandler() {

            @Override
            public void onSuccess(JSONObject json) {
                responseHandler.onSuccess(json);
            }

            @Override
            public void onFailure(JSONObject json) {
                APIErrorHandler.report(json);
                responseHandler.onFailure(json);
            }
        }, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST + "/api/user/group/add", httpParams);
    }

    /**
     * Renames a group by posting obj holding gid and name to the group path; the id is sent as a
     * JSON string, not a number.
     */
    public void changeContactGroupName(int groupId, String name, final ResponseHandler responseHandler) {
        try {
            JSONObject objJson = new JSONObject();
            objJson.put("gid", String.valueOf(groupId));
            objJson.put("name", name);

            List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
            httpParams.add(new BasicNameValuePair("obj", objJson.toString()));

            HttpRequestUtils.postRequest(new ResponseHandler() {

                @Override
                public void onSuccess(JSONObject json) {
                    responseHandler.onSuccess(json);
                }

                @Override
                public void onFailure(JSONObject json) {
                    APIErrorHandler.report(json);
                    responseHandler.onFailure(json);
                }
            }, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST + "/api/user/group", httpParams);
        } catch (JSONException e) {
            e.printStackTrace();
            responseHandler.onFailure(null);
        }
    }

    /**
     * Uses the same upload task, URL and "desc" field as addContactGroup; the only difference is
     * that obj carries gid instead of name and members.
     */
    public void updateContactGroupAvatar(int groupId, String avatarFile, final ResponseHandler responseHandler) {
        try {
            JSONObject objJson = new JSONObject();
            objJson.put("gid", String.valueOf(groupId));

            List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
            httpParams.add(new BasicNameValuePair("obj", objJson.toString()));
            httpParams.add(new BasicNameValuePair("desc", "avatar"));

            UserAPIClient.UploadImageTask uploadImageTask = UserAPIClient.instance().new UploadImageTask(new ResponseHandler() {

                @Override
                public void onSuccess(JSONObject json) {
                    responseHandler.onSuccess(json);
                }

                @Override
                public void onFailure(JSONObject json) {
                    APIErrorHandler.report(json);
                    responseHandler.onFailure(json);
                }
            }, httpParams);

            uploadImageTask.executeOnExecutor(UserAPIClient.UploadImageTask.THREAD_POOL_EXECUTOR, avatarFile, API_HOST + "/api/user/group");
        } catch (JSONException e) {
            e.printStackTrace();
            responseHandler.onFailure(null);
        }
    }

    /**
     * Posts obj with gid and creator to the group path, both converted to strings, with no file
     * attached.
     */
    public void changeContactGroupCreator(int groupId, int creatorId, final ResponseHandler responseHandler) {
        try {
            JSONObject objJson = new JSONObject();
            objJson.put("gid", String.valueOf(groupId));
            objJson.put("creator", String.valueOf(creatorId));

            List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
            httpParams.add(new BasicNameValuePair("obj", objJson.toString()));

            HttpRequestUtils.postRequest(new ResponseHandler() {

                @Override
                public void onSuccess(JSONObject json) {
                    responseHandler.onSuccess(json);
                }

                @Override
                public void onFailure(JSONObject json) {
                    APIErrorHandler.report(json);
                    responseHandler.onFailure(json);
                }
            }, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST + "/api/user/group", httpParams);
        } catch (JSONException e) {
            e.printStackTrace();
            responseHandler.onFailure(null);
        }
    }

    /**
     * Appends key=value to sb with both parts URL-encoded in UTF-8, and puts '&' before every pair
     * after the first. For example, an empty sb plus (gid, 42) gives gid=42, and a further call
     * with (x, "a b") adds &x=a+b.
     */
    private void appendURLArgument(StringBuilder sb, String key, String value) throws UnsupportedEncodingException {
        if (sb.length() > 0)
            sb.append("&");
        sb.append(URLEncoder.encode(key, "UTF-8"));
        sb.append("=");
        sb.append(URLEncoder.encode(value, "UTF-8"));
    }
}
