/*
 * Sends the app's user-account HTTP requests: login, registration, password reset, third-party
 * identity binding, profile edits, contact and blacklist changes, user lookup, invites and avatar
 * upload. Each public method packs its arguments into form pairs or URL query text, then hands the
 * request to HttpRequestUtils or to one of two inner AsyncTask classes that run on the thread pool
 * and call back from onPostExecute on the UI thread. Most methods wrap the caller's
 * ResponseHandler so that failures go to APIErrorHandler.report first. The login, register and SNS
 * paths instead call APIErrorHandler.reset on success. The user-agent string stays unset until
 * composeUserAgent runs, so that call should come before any request that sends it.
 */
package com.elromex.live255.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.elromex.libbridge.Md5Utils;
import com.elromex.live255.preference.UserPreference;
import com.elromex.live255.service.AppContext;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAPIClient {
    /**
     * Lazily created singleton. It is null until the first instance() call builds it.
     */
    private static UserAPIClient mInstance = null;

    /**
     * Base URL for every API endpoint in this class. Each method appends its own "/api/..." path
     * to it.
     */
    public final static String API_HOST = "https://app.livehost.example";
    /**
     * Base URL used only by makeBroadcastWebPlayUrl to build web play links.
     */
    public final static String WEB_HOST = "http://bc.livehost.example";

    /**
     * Set only by composeUserAgent and null until then. EmailLoginRegisterTask reads it directly
     * and skips the header while it is null, while UploadImageTask goes through
     * getDefaultUserAgent and sends an empty string instead.
     */
    private String mUserAgent;

    /**
     * Synchronized, so two threads making the first call at the same time still share one
     * instance.
     */
    public static synchronized UserAPIClient instance() {
        if (mInstance == null)
            mInstance = new UserAPIClient();

        return mInstance;
    }

    /**
     * Reads the stored token through the application context each time it is called.
     * UploadImageTask calls it on its background thread, so the upload carries whatever token is
     * stored when the upload actually runs.
     */
    public String getAccessToken() {
        return UserPreference.getAccessToken(AppContext.getContext());
    }

    /**
     * Builds the user agent from the package metadata and the device. For example, package "pkg",
     * version "1.0", brand "Brand", release "4.4", SDK 19 and locale en_US give "pkg 1.0 (Brand;
     * 4.4/19; en_US)". Calling it again overwrites the previous value.
     */
    public void composeUserAgent(Context context) {
        try {
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            mUserAgent = String.format("%s %s (%s; %s/%d; %s)",
                    pkgInfo.packageName, pkgInfo.versionName, Build.BRAND,
                    Build.VERSION.RELEASE, Build.VERSION.SDK_INT, Locale
                            .getDefault().toString());
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, mUserAgent keeps its previous value, which is null if
            // this is the first call, and nothing is rethrown.
            e.printStackTrace();
        }
    }

    /**
     * Never returns null. It falls back to "" while composeUserAgent has not yet produced a value.
     */
    public String getDefaultUserAgent() {
        return mUserAgent != null ? mUserAgent : "";
    }

    /**
     * 登录
     */
    public void emailMobileLogin(String provider, String emailMobile,
            String password, final ResponseHandler responseHandler) {
        // The signature is computed from the identity and the provider. Both values are also sent
        // as plain fields, so the three must come from the same arguments.
        List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
        httpParams.add(new BasicNameValuePair("provider", provider));
        httpParams.add(new BasicNameValuePair("signature", Md5Utils
                .makeYuncaiSignature(emailMobile, provider)));
        httpParams.add(new BasicNameValuePair("identity", emailMobile));
        httpParams.add(new BasicNameValuePair("password", password));

        // The caller's handler is wrapped so that a successful login clears APIErrorHandler state
        // before the caller sees the result. Failures are passed through without being reported.
        new EmailLoginRegisterTask(new ResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                APIErrorHandler.reset();

                responseHandler.onSuccess(json);
            }

            @Override
            public void onFailure(JSONObject json) {
                responseHandler.onFailure(json);
            }
        })
                .executeOnExecutor(
                        EmailLoginRegisterTask.THREAD_POOL_EXECUTOR,
                        API_HOST + "/api/auth/login", httpParams);
    }

    /**
     * 注册
     */
    public void emailMobileRegister(String provider, String emailMobile,
            String password, String screenName,
            final ResponseHandler responseHandler) {
        // Same request shape as login, with an extra screen_name field, and it is posted to the
        // register endpoint.
        List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
        httpParams.add(new BasicNameValuePair("provider", provider));
        httpParams.add(new BasicNameValuePair("signature", Md5Utils
                .makeYuncaiSignature(emailMobile, provider)));
        httpParams.add(new BasicNameValuePair("identity", emailMobile));
        httpParams.add(new BasicNameValuePair("password", password));
        httpParams.add(new BasicNameValuePair("screen_name", screenName));

        // As in login, success resets APIErrorHandler before the caller's callback runs, and
        // failure is forwarded unreported.
        new EmailLoginRegisterTask(new ResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                APIErrorHandler.reset();

                responseHandler.onSuccess(json);
            }

            @Override
            public void onFailure(JSONObject json) {
                responseHandler.onFailure(json);
            }
        })
                .executeOnExecutor(
                        EmailLoginRegisterTask.THREAD_POOL_EXECUTOR,
                        API_HOST + "/api/auth/register", httpParams);
    }

    /**
     * Unlike login, this goes through HttpRequestUtils.postRequest rather than
     * EmailLoginRegisterTask. No password is sent, only provider, identity and signature.
     */
    public void resetEmailMobilePassword(String provider, String emailMobile,
            final ResponseHandler responseHandler) {
        List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
        httpParams.add(new BasicNameValuePair("provider", provider));
        httpParams.add(new BasicNameValuePair("identity", emailMobile));
        httpParams.add(new BasicNameValuePair("signature", Md5Utils
                .makeYuncaiSignature(emailMobile, provider)));

        // Failures are reported to APIErrorHandler before the caller's onFailure runs. Success is
        // passed straight through.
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
        }, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST + "/api/auth/resetpw",
                httpParams);
    }

    /**
     * provider, signature, identity and screen_name are always sent. Each remaining argument is
     * added only when it is non-null, so a null value leaves the field out entirely, while an
     * empty string is still sent.
     */
    public void snsLogin(String provider, String identity, String accessToken,
            String expiredTime, String screenName, String avatarUrl,
            String sessionKey, String secretKey, String sessionUId,
            final ResponseHandler responseHandler) {
        List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
        httpParams.add(new BasicNameValuePair("provider", provider));
        httpParams.add(new BasicNameValuePair("signature", Md5Utils
                .makeYuncaiSignature(identity, provider)));
        httpParams.add(new BasicNameValuePair("identity", identity));
        httpParams.add(new BasicNameValuePair("screen_name", screenName));
        if (avatarUrl != null)
            httpParams.add(new BasicNameValuePair("avatar_url", avatarUrl));
        if (sessionKey != null)
            httpParams.add(new BasicNameValuePair("session_key", sessionKey));
        if (secretKey != null)
            httpParams.add(new BasicNameValuePair("secret_key", secretKey));
        if (sessionUId != null)
            httpParams.add(new BasicNameValuePair("session_uid", sessionUId));
        if (accessToken != null)
            httpParams.add(new BasicNameValuePair("access_token", accessToken));
        if (expiredTime != null)
            httpParams.add(new BasicNameValuePair("expired_time", expiredTime));

        // Runs through EmailLoginRegisterTask like the email login, so a successful SNS login also
        // resets APIErrorHandler.
        new EmailLoginRegisterTask(new ResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                APIErrorHandler.reset();

                responseHandler.onSuccess(json);
            }

            @Override
            public void onFailure(JSONObject json) {
                responseHandler.onFailure(json);
            }
        })
                .executeOnExecutor(
                        EmailLoginRegisterTask.THREAD_POOL_EXECUTOR,
                        API_HOST + "/api/auth/sns", httpParams);
    }

    /**
     * Same field rules as snsLogin, plus an optional password that is sent only when non-null. The
     * request goes through HttpRequestUtils instead of the login task.
     */
    public void bindIdentity(String provider, String identity,
            String accessToken, String password, String expiredTime,
            String screenName, String avatarUrl, String sessionKey,
            String secretKey, String sessionUId,
            final ResponseHandler responseHandler) {
        List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
        httpParams.add(new BasicNameValuePair("provider", provider));
        httpParams.add(new BasicNameValuePair("signature", Md5Utils
                .makeYuncaiSignature(identity, provider)));
        httpParams.add(new BasicNameValuePair("identity", identity));
        httpParams.add(new BasicNameValuePair("screen_name", screenName));

        if (password != null)
            httpParams.add(new BasicNameValuePair("password", password));
        if (avatarUrl != null)
            httpParams.add(new BasicNameValuePair("avatar_url", avatarUrl));
        if (sessionKey != null)
            httpParams.add(new BasicNameValuePair("session_key", sessionKey));
        if (secretKey != null)
            httpParams.add(new BasicNameValuePair("secret_key", secretKey));
        if (sessionUId != null)
            httpParams.add(new BasicNameValuePair("session_uid", sessionUId));
        if (accessToken != null)
            httpParams.add(new BasicNameValuePair("access_token", accessToken));
        if (expiredTime != null)
            httpParams.add(new BasicNameValuePair("expired_time", expiredTime));

        // Binding failures are reported to APIErrorHandler, then forwarded to the caller.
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
        }, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST + "/api/user/binding",
                httpParams);
    }

    /**
     * Builds exactly the same fields as bindIdentity but posts to the refresh endpoint.
     */
    public void refreshIdentity(String provider, String identity,
            String accessToken, String password, String expiredTime,
            String screenName, String avatarUrl, String sessionKey,
            String secretKey, String sessionUId,
            final ResponseHandler responseHandler) {
        List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
        httpParams.add(new BasicNameValuePair("provider", provider));
        httpParams.add(new BasicNameValuePair("signature", Md5Utils
                .makeYuncaiSignature(identity, provider)));
        httpParams.add(new BasicNameValuePair("identity", identity));
        httpParams.add(new BasicNameValuePair("screen_name", screenName));

        if (password != null)
            httpParams.add(new BasicNameValuePair("password", password));
        if (avatarUrl != null)
            httpParams.add(new BasicNameValuePair("avatar_url", avatarUrl));
        if (sessionKey != null)
            httpParams.add(new BasicNameValuePair("session_key", sessionKey));
        if (secretKey != null)
            httpParams.add(new BasicNameValuePair("secret_key", secretKey));
        if (sessionUId != null)
            httpParams.add(new BasicNameValuePair("session_uid", sessionUId));
        if (accessToken != null)
            httpParams.add(new BasicNameValuePair("access_token", accessToken));
        if (expiredTime != null)
            httpParams.add(new BasicNameValuePair("expired_time", expiredTime));

        // The caller's handler is passed unwrapped, so failures here are not reported to
        // APIErrorHandler.
        HttpRequestUtils.postRequest(responseHandler,
                AsyncTask.THREAD_POOL_EXECUTOR, API_HOST
                        + "/api/user/binding/refresh", httpParams);
    }

    /**
     * Uses TextUtils.isEmpty, so both null and "" leave a field out. The binding methods, by
     * contrast, skip only null. If every argument is empty, an empty form is posted.
     */
    public void updateProfile(String avatarUrl, String screenName,
            String introduction, String gender, String birthday,
            final ResponseHandler responseHandler) {
        List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
        if (!TextUtils.isEmpty(avatarUrl))
            httpParams.add(new BasicNameValuePair("avatar_url", avatarUrl));
        if (!TextUtils.isEmpty(screenName))
            httpParams.add(new BasicNameValuePair("screen_name", screenName));
        if (!TextUtils.isEmpty(introduction))
            httpParams.add(new BasicNameValuePair("introduction", introduction));
        if (!TextUtils.isEmpty(gender))
            httpParams.add(new BasicNameValuePair("gender", gender));
        if (!TextUtils.isEmpty(birthday))
            httpParams.add(new BasicNameValuePair("birthday", birthday));

        // Failures are reported to APIErrorHandler, then forwarded to the caller.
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
        }, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST + "/api/user/profile",
                httpParams);
    }

    /**
     * GET with no query arguments. Failures are reported, then forwarded.
     */
    public void getContacts(final ResponseHandler responseHandler) {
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
        }, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST + "/api/user/contacts");
    }

    public void getBlacklist(final ResponseHandler responseHandler) {
        // Same GET pattern as getContacts, against the blacklist endpoint.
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
        }, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST + "/api/user/blacklist");
    }

    /**
     * The id is sent as its decimal string, for example 42 becomes "42".
     */
    public void addUserToBlackList(int userId,
            final ResponseHandler responseHandler) {
        List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
        httpParams.add(new BasicNameValuePair("uid", String.valueOf(userId)));

        // A POST to the blacklist endpoint adds the user. removeBlackContacts sends a DELETE to
        // the same path to remove one.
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
        }, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST + "/api/user/blacklist",
                httpParams);
    }

    /**
     * 获取单个用户的基本信息
     */
    public void getUserData(int userId, final ResponseHandler responseHandler) {
        // The query string is built by ApiHelper.appendURLArgument. If that throws
        // UnsupportedEncodingException, only a stack trace is printed, so no request is made and
        // neither callback ever runs.
        try {
            StringBuilder sb = new StringBuilder();
            ApiHelper.appendURLArgument(sb, "uid", String.valueOf(userId));

            // Failures are reported to APIErrorHandler before the caller's onFailure.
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
            }, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST + "/api/user?"
                    + sb.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取制定用户的基本信息
     * 
     * @param uids
     *            一个包含用户ID的List
     */
    public void getBunchOfUsers(List<Integer> uids,
            final ResponseHandler responseHandler) {
        // Appends one uid[] argument per list entry, in list order. For example, [3, 7] yields two
        // uid[] arguments. An empty list leaves the query empty after "?". A null list or a null
        // element throws before any request is made.
        try {
            StringBuilder sb = new StringBuilder();
            for (int uid : uids) {
                ApiHelper.appendURLArgument(sb, "uid[]", String.valueOf(uid));
            }

            // As in getUserData, an encoding error is only printed, and the handler is never
            // called.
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
            }, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST
                    + "/api/user/snapshots?" + sb.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fields are added in the order identity, provider, signature. The caller's handler is passed
     * unwrapped, so failures are not reported.
     */
    public void reActive(String provider, String identity,
            ResponseHandler responseHandler) {
        List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
        httpParams.add(new BasicNameValuePair("identity", identity));
        httpParams.add(new BasicNameValuePair("provider", provider));
        httpParams.add(new BasicNameValuePair("signature", Md5Utils
                .makeYuncaiSignature(identity, provider)));

        HttpRequestUtils.postRequest(responseHandler,
                AsyncTask.THREAD_POOL_EXECUTOR, API_HOST
                        + "/api/auth/reactivate", httpParams);
    }

    /**
     * Sends a DELETE with one internal[] argument. Unlike getUserData, an encoding error here is
     * rethrown as a RuntimeException on the caller's thread.
     */
    public void removeFriendContacts(final String contactId,
            final ResponseHandler responseHandler) {
        try {
            StringBuilder sb = new StringBuilder();
            ApiHelper.appendURLArgument(sb, "internal[]", contactId);

            // On failure the response is reported and then handed, together with the caller's
            // handler, to APIErrorHandler.fakeRemovedCode404AsSuccess. That call decides which
            // callback the caller gets, since onFailure is not invoked directly here.
            HttpRequestUtils.deleteRequest(new ResponseHandler() {
                @Override
                public void onSuccess(JSONObject json) {
                    responseHandler.onSuccess(json);
                }

                @Override
                public void onFailure(JSONObject json) {
                    APIErrorHandler.report(json);
                    APIErrorHandler.fakeRemovedCode404AsSuccess(json,
                            responseHandler);
                }
            }, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST + "/api/user/contacts?"
                    + sb.toString());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Url encoding error: " + e.getMessage());
        }
    }

    /**
     * Same DELETE as removeFriendContacts, but it sends the value as an external[] argument.
     */
    public void removeGuestContacts(final String proivder_identity,
            final ResponseHandler responseHandler) {
        try {
            StringBuilder sb = new StringBuilder();
            ApiHelper.appendURLArgument(sb, "external[]", proivder_identity);

            // Failure handling is delegated to fakeRemovedCode404AsSuccess, as in
            // removeFriendContacts.
            HttpRequestUtils.deleteRequest(new ResponseHandler() {
                @Override
                public void onSuccess(JSONObject json) {
                    responseHandler.onSuccess(json);
                }

                @Override
                public void onFailure(JSONObject json) {
                    APIErrorHandler.report(json);
                    APIErrorHandler.fakeRemovedCode404AsSuccess(json,
                            responseHandler);
                }
            }, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST + "/api/user/contacts?"
                    + sb.toString());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Url encoding error: " + e.getMessage());
        }
    }

    /**
     * Sends a DELETE to the blacklist endpoint with a single uid argument.
     */
    public void removeBlackContacts(String contactId,
            final ResponseHandler responseHandler) {
        try {
            StringBuilder sb = new StringBuilder();
            ApiHelper.appendURLArgument(sb, "uid", contactId);

            // Failure handling is delegated to fakeRemovedCode404AsSuccess, as in the contact
            // removals.
            HttpRequestUtils.deleteRequest(new ResponseHandler() {
                @Override
                public void onSuccess(JSONObject json) {
                    responseHandler.onSuccess(json);
                }

                @Override
                public void onFailure(JSONObject json) {
                    APIErrorHandler.report(json);
                    APIErrorHandler.fakeRemovedCode404AsSuccess(json,
                            responseHandler);
                }
            }, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST
                    + "/api/user/blacklist?" + sb.toString());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Url encoding error: " + e.getMessage());
        }
    }

    /**
     * Each identity is joined to the provider as "provider#identity" before appendURLArgument
     * encodes it. For example, provider "p" with identities ["a", "b"] produces two identity[]
     * arguments, "p#a" and "p#b".
     */
    public void matchIdentity(String provider,
            ArrayList<String> identityList, ResponseHandler responseHandler) {

        try {
            StringBuilder sb = new StringBuilder();

            int listCount = identityList.size();
            String identity;

            for (int i = 0; i < listCount; i++) {
                identity = identityList.get(i);
                ApiHelper.appendURLArgument(sb, "identity[]", provider + "#"
                        + identity);
            }

            // Failures are reported to APIErrorHandler, then forwarded. An encoding error is
            // rethrown unchecked.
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
            }, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST + "/api/user/match?"
                    + sb.toString());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Url encoding error: " + e.getMessage());
        }

    }

    /**
     * Each id becomes its own internal[] form field, in list order. An empty list posts an empty
     * form to the contacts endpoint.
     */
    public void addYuncaiContact(ArrayList<String> contactIdList,
            final ResponseHandler responseHandler) {
        List<NameValuePair> httpParams = new ArrayList<NameValuePair>();

        int listCount = contactIdList.size();
        String contactId;

        for (int i = 0; i < listCount; i++) {
            contactId = contactIdList.get(i);
            httpParams.add(new BasicNameValuePair("internal[]", contactId));
        }

        // A POST to the contacts endpoint adds contacts. The remove methods send a DELETE to the
        // same path.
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
        }, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST + "/api/user/contacts",
                httpParams);
    }

    /**
     * Mirrors addYuncaiContact but sends external[] fields.
     */
    public void addGuestContact(ArrayList<String> contactIdList,
            final ResponseHandler responseHandler) {
        List<NameValuePair> httpParams = new ArrayList<NameValuePair>();

        int listCount = contactIdList.size();
        String contactId;

        for (int i = 0; i < listCount; i++) {
            contactId = contactIdList.get(i);
            httpParams.add(new BasicNameValuePair("external[]", contactId));
        }

        // Failures are reported to APIErrorHandler, then forwarded.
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
        }, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST + "/api/user/contacts",
                httpParams);
    }

    /**
     * 获取推荐用户
     */
    public void getRecommendUser(ResponseHandler responseHandler) {
        // Calls the search endpoint with no query arguments. The three searchUserBy methods hit
        // the same path with one argument each.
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
        }, AsyncTask.THREAD_POOL_EXECUTOR, UserAPIClient.API_HOST
                + "/api/user/search");
    }

    /**
     * 根据用户ID查找用户
     */
    public void searchUserById(String userId, ResponseHandler responseHandler) {
        // The id is a caller-supplied string here, unlike getUserData's int, so it is sent exactly
        // as passed after URL encoding.
        try {
            StringBuilder sb = new StringBuilder();
            ApiHelper.appendURLArgument(sb, "uid", userId);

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
            }, AsyncTask.THREAD_POOL_EXECUTOR, UserAPIClient.API_HOST
                    + "/api/user/search?" + sb.toString());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Url encoding error: " + e.getMessage());
        }
    }

    /**
     * 根据手机号码查找用户
     */
    public void searchUserByMobileNum(String mobileNum,
            ResponseHandler responseHandler) {
        // Same search endpoint, with a mobile argument.
        try {
            StringBuilder sb = new StringBuilder();
            ApiHelper.appendURLArgument(sb, "mobile", mobileNum);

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
            }, AsyncTask.THREAD_POOL_EXECUTOR, UserAPIClient.API_HOST
                    + "/api/user/search?" + sb.toString());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Url encoding error: " + e.getMessage());
        }
    }

    /**
     * 根据用户昵称查找用户
     */
    public void searchUserByScreenName(String screenName,
            ResponseHandler responseHandler) {
        // Same search endpoint, with a screen_name argument.
        try {
            StringBuilder sb = new StringBuilder();
            ApiHelper.appendURLArgument(sb, "screen_name", screenName);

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
            }, AsyncTask.THREAD_POOL_EXECUTOR, UserAPIClient.API_HOST
                    + "/api/user/search?" + sb.toString());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Url encoding error: " + e.getMessage());
        }
    }

    /**
     * 获取联系人最大数目
     */
    public void getContactsMaxCount(final ResponseHandler responseHandler) {
        // Failures are forwarded without being reported to APIErrorHandler.
        HttpRequestUtils.getRequest(new ResponseHandler() {

            @Override
            public void onSuccess(JSONObject json) {
                responseHandler.onSuccess(json);
            }

            @Override
            public void onFailure(JSONObject json) {
                responseHandler.onFailure(json);
            }
        }, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST + "/api/user/settings");
    }

    /**
     * 邀请好友加入
     * 
     * @param mobileNum
     *            手机号
     */
    public void inviteMobileContact(String mobileNum,
            ResponseHandler responseHandler) {
        // Posts a single mobile field to the invite endpoint.
        List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
        httpParams.add(new BasicNameValuePair("mobile", mobileNum));

        // Failures are reported to APIErrorHandler, then forwarded.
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
        }, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST + "/api/user/invite",
                httpParams);
    }

    /**
     * Adds desc=avatar as an extra multipart text field. The task receives the file path as
     * params[0] and the URL as params[1], which is the order doInBackground reads them.
     */
    public void uploadAvatar(String avatarFile,
            final ResponseHandler responseHandler) {
        List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
        httpParams.add(new BasicNameValuePair("desc", "avatar"));

        new UploadImageTask(responseHandler, httpParams).executeOnExecutor(
                UploadImageTask.THREAD_POOL_EXECUTOR, avatarFile, API_HOST
                        + "/api/user/upload");
    }

    /**
     * GET of the contacts message endpoint. Failures are reported, then forwarded.
     */
    public void getNewFriends(ResponseHandler responseHandler) {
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
        }, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST
                + "/api/user/contacts/msg");
    }

    /**
     * Joins the id onto WEB_HOST with no API path. For example, pid 42 gives WEB_HOST + "/42".
     */
    public String makeBroadcastWebPlayUrl(int pid) {
        return WEB_HOST + "/" + String.valueOf(pid);
    }

    /** 用于登录和注册 */
    private class EmailLoginRegisterTask extends AsyncTask<Object, Void, Integer> {
        /**
         * May be null. onPostExecute checks it before calling either callback.
         */
        ResponseHandler mResponseHandler;
        /**
         * Written on the background thread and read in onPostExecute. It stays null whenever no
         * response body was parsed.
         */
        JSONObject mJson;

        EmailLoginRegisterTask(ResponseHandler responseHandler) {
            super();
            mResponseHandler = responseHandler;
        }

        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Object... params) {
            String url = (String) params[0];
            HttpPost request = new HttpPost(url);
            List<NameValuePair> httpParams = (List<NameValuePair>) params[1];

            try {
                // The form is URL-encoded as UTF-8. An encoding failure is rethrown, which aborts
                // the task.
                request.setEntity(new UrlEncodedFormEntity(httpParams, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("Url encoding error: " + e.getMessage());
            }
            request.setHeader("ACCEPT", "application/json");
            // The User-Agent header is sent only once composeUserAgent has set the outer field.
            // Otherwise the client's default header is used.
            if (mUserAgent != null) {
                request.setHeader("User-Agent", mUserAgent);
            }

            int status = 400;

            try {
                // HttpClientUtils.getHttpClient chooses the client for this URL. Turning off
                // expect-continue makes the client send the form body with the headers rather than
                // waiting for an interim reply.
                org.apache.http.client.HttpClient httpClient = HttpClientUtils.getHttpClient(url);
                httpClient.getParams().setParameter("http.protocol.expect-continue", false);
                HttpResponse response = httpClient.execute(request);
                status = response.getStatusLine().getStatusCode();

                // The body is parsed only for 200 and for any status of 400 or above. Other
                // statuses, such as 204 or 302, leave mJson null, which onPostExecute then treats
                // as a failure.
                if ((status == 200 || status == 400
                        || status == 401 || status >= 400)) {
                    mJson = new JSONObject(EntityUtils.toString(response.getEntity()));
                }
            } catch (IOException e) {
                // A network or IO error is reported as status 500 with mJson left null.
                status = 500;
            } catch (JSONException e) {
                // A body that is not valid JSON is reported as status 400. mJson stays null
                // because the constructor threw before assigning it.
                status = 400;
            }

            return status;
        }

        @Override
        protected void onPostExecute(Integer statusCode) {
            // Only a 200 with a parsed body counts as success. Every other case calls onFailure,
            // possibly with a null JSON object, so handlers must accept null.
            if (statusCode == 200 && mJson != null) {
                if (mResponseHandler != null) {
                    mResponseHandler.onSuccess(mJson);
                }
            } else {
                if (mResponseHandler != null) {
                    mResponseHandler.onFailure(mJson);
                }
            }
        }
    }

    /**
     * This non-static inner class uses the outer instance's getDefaultUserAgent and getAccessToken
     * while building the request.
     */
    public class UploadImageTask extends AsyncTask<Object, Void, Integer> {

        ResponseHandler mResponseHandler;
        JSONObject mJson;
        /**
         * Extra text fields that are sent as multipart string parts ahead of the file part.
         */
        List<NameValuePair> mHttpParams;

        UploadImageTask(ResponseHandler responseHandler, List<NameValuePair> params) {
            super();
            mResponseHandler = responseHandler;
            mHttpParams = params;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Object... params) {
            try {
                // params[0] is the local file path. A missing file returns 400 immediately without
                // any network call, leaving mJson null.
                File imgFile = new File((String) params[0]);
                if (!imgFile.exists()) {
                    return 400;
                }

                // params[1] is the upload URL. This task uses the commons-httpclient PostMethod,
                // not the org.apache.http client used by the login task.
                String url = (String) params[1];
                PostMethod filePost = new PostMethod(url);
                filePost.addRequestHeader("ACCEPT", "application/json");
                // Sends "" when composeUserAgent has not run. The access token is read at this
                // point, on the background thread.
                filePost.addRequestHeader("User-Agent", getDefaultUserAgent());
                filePost.addRequestHeader("X-Access-Token", getAccessToken());

                HttpClient client = new HttpClient();
                // Connection timeout in milliseconds, so 100000 is 100 seconds.
                client.getHttpConnectionManager().getParams().setConnectionTimeout(100000);

                Part[] parts = null;
                int extCount = mHttpParams.size();

                // Allocates one slot per extra field plus one for the file, which is placed last.
                // For uploadAvatar's single desc field, that gives two parts: desc at index 0 and
                // payload at index 1.
                parts = new Part[extCount + 1];

                // Each text field is sent as a UTF-8 string part, in list order.
                for (int i = 0; i < extCount; i++) {
                    NameValuePair pair = mHttpParams.get(i);
                    parts[i] = new StringPart(pair.getName(),
                            pair.getValue(), "UTF-8");
                }

                // add file
                parts[extCount] = new FilePart("payload", "jpg", imgFile,
                        "image/jpeg", null);

                // The multipart entity takes its settings from the method's own params.
                filePost.setRequestEntity(new MultipartRequestEntity(parts,
                        filePost.getParams()));

                // executeMethod returns the HTTP status code. Only 200 counts as success later.
                int status = client.executeMethod(filePost);

                // The body is read before releaseConnection, because the response content is no
                // longer available once the connection is released.
                String jsonString = filePost.getResponseBodyAsString();
                filePost.releaseConnection();

                // A non-null body is parsed and returned with the real status, so an error
                // response still reaches onFailure with its JSON.
                if (jsonString != null) {
                    mJson = new JSONObject(jsonString);
                    return status;
                }
            } catch (IOException e) {
                // An IO error falls through to the final return of 400, with mJson still null.
                e.printStackTrace();
            } catch (JSONException e) {
                // A parse failure also ends at 400. mJson stays null because the JSONObject
                // constructor threw.
                e.printStackTrace();
            }

            // Also reached when the server returns a null body, so the caller sees a failure
            // without JSON.
            return 400;
        }

        @Override
        protected void onPostExecute(Integer status) {
            // Same rule as the login task: success requires status 200 and a parsed body, and
            // every other case calls onFailure, possibly with null.
            if (status == 200 && mJson != null) {
                if (mResponseHandler != null) {
                    mResponseHandler.onSuccess(mJson);
                }
            } else {
                if (mResponseHandler != null) {
                    mResponseHandler.onFailure(mJson);
                }
            }
        }

    }
}
