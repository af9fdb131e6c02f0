/*
 * Wraps the chat backend's message, unread-count, setting and conversation endpoints behind one
 * lazily created shared client. Each public method builds its request in one of three shapes: a
 * UTF-8 query string built by appendURLArgument, a Bundle, or a single form field named obj that
 * holds a serialized JSON object. It then hands the request to HttpRequestUtils (or, for photos,
 * UserAPIClient's UploadImageTask) on AsyncTask's thread pool executor. Results reach the caller's
 * ResponseHandler through an anonymous wrapper that, in every method except messageSetting and
 * getMessageSetting, passes failures to APIErrorHandler.report first.
 */
package com.elromex.live255.api;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.elromex.live255.utils.ConversationUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageAPIClient {
	/**
	 * Created on the first call to instance() and then shared by every caller, since the class
	 * keeps no per-request state.
	 */
	private static MessageAPIClient mInstance = null;
	private static final String API_HOST = "https://chat-backend.example";

	/**
	 * Synchronized so two threads calling at the same moment cannot both see null and build
	 * separate clients.
	 */
	public static synchronized MessageAPIClient instance() {
		if (mInstance == null) {
			mInstance = new MessageAPIClient();
		}
		return mInstance;
	}

	/**
	 * Sends a GET with the caller's version as the only query argument, so version 42 produces a
	 * query of version=42.
	 */
	public void messagePulling(long version,
			final ResponseHandler responseHandler) {
		try {
			StringBuilder sb = new StringBuilder();
			appendURLArgument(sb, "version", String.valueOf(version));
			String url = API_HOST + "/api/msg/pull?" + sb.toString();
			HttpRequestUtils.getRequest(new ResponseHandler() {

				@Override
				public void onSuccess(JSONObject succeedData) {
					responseHandler.onSuccess(succeedData);
				}

				@Override
				public void onFailure(JSONObject failData) {
					APIErrorHandler.report(failData);
					responseHandler.onFailure(failData);
				}
			}, AsyncTask.THREAD_POOL_EXECUTOR, url);

		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always available on the platform, so this checked exception is rethrown
			// unchecked instead of being passed to the handler.
			throw new RuntimeException("Url encoding error: " + e.getMessage());
		}
	}

	/**
	 * Only non-null arguments become form fields, so passing null leaves that field out, and
	 * passing both as null posts an empty form. Failures go straight to the caller without
	 * APIErrorHandler.report.
	 */
	public void messageSetting(String notifyId, Integer argSwitch,
			final ResponseHandler responseHandler) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (notifyId != null) {
			params.add(new BasicNameValuePair("getui_id", notifyId));
		}
		if (argSwitch != null) {
			params.add(new BasicNameValuePair("switch", String
					.valueOf(argSwitch)));
		}
		HttpRequestUtils.postRequest(new ResponseHandler() {

			@Override
			public void onSuccess(JSONObject succeedData) {
				responseHandler.onSuccess(succeedData);
			}

			@Override
			public void onFailure(JSONObject failData) {
				responseHandler.onFailure(failData);
			}
		}, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST + "/api/message/setting",
				params);
	}

	/**
	 * Reads the settings back with a plain GET and no query. As in messageSetting, failures are
	 * forwarded but not reported.
	 */
	public void getMessageSetting(final ResponseHandler responseHandler) {
		HttpRequestUtils.getRequest(new ResponseHandler() {

			@Override
			public void onSuccess(JSONObject succeedData) {

				responseHandler.onSuccess(succeedData);

			}

			@Override
			public void onFailure(JSONObject failData) {
				responseHandler.onFailure(failData);
			}
		}, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST + "/api/message/setting");
	}

	/**
	 * Either bound may be null and is then omitted. With before=5 and after=null the query is
	 * before=5, and with both null the URL ends in a bare question mark.
	 */
	public void unreadMessage(Integer before, Integer after,
			final ResponseHandler responseHandler) {
		try {
			StringBuilder sb = new StringBuilder();
			if (before != null)
				appendURLArgument(sb, "before", String.valueOf(before));
			if (after != null)
				appendURLArgument(sb, "after", String.valueOf(after));
			String url = API_HOST + "/api/message/unread?" + sb.toString();
			HttpRequestUtils.getRequest(new ResponseHandler() {

				@Override
				public void onSuccess(JSONObject succeedData) {
					responseHandler.onSuccess(succeedData);
				}

				@Override
				public void onFailure(JSONObject failData) {
					APIErrorHandler.report(failData);
					responseHandler.onFailure(failData);
				}
			}, AsyncTask.THREAD_POOL_EXECUTOR, url);

		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Url encoding error: " + e.getMessage());
		}
	}

	/**
	 * With after null the URL ends in a bare question mark, so the count is requested with no
	 * lower bound.
	 */
	public void unreadMessageCount(Integer after,
			final ResponseHandler responseHandler) {
		try {
			StringBuilder sb = new StringBuilder();
			if (after != null)
				appendURLArgument(sb, "after", String.valueOf(after));
			String url = API_HOST + "/api/message/unread/count?"
					+ sb.toString();
			HttpRequestUtils.getRequest(new ResponseHandler() {

				@Override
				public void onSuccess(JSONObject succeedData) {
					responseHandler.onSuccess(succeedData);
				}

				@Override
				public void onFailure(JSONObject failData) {
					APIErrorHandler.report(failData);
					responseHandler.onFailure(failData);
				}
			}, AsyncTask.THREAD_POOL_EXECUTOR, url);

		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Url encoding error: " + e.getMessage());
		}
	}

	/**
	 * Passes pid, before and num as strings in a Bundle instead of a query string built here. How
	 * the Bundle becomes request parameters is decided by HttpRequestUtils.getRequest.
	 */
	public void getConversationMessages(int pid, int before, int num,
			final ResponseHandler responseHandler) {
		Bundle params = new Bundle();
		params.putString("pid", String.valueOf(pid));
		params.putString("before", String.valueOf(before));
		params.putString("num", String.valueOf(num));
		HttpRequestUtils.getRequest(new ResponseHandler() {

			@Override
			public void onSuccess(JSONObject succeedData) {
				responseHandler.onSuccess(succeedData);
			}

			@Override
			public void onFailure(JSONObject failData) {
				APIErrorHandler.report(failData);
				responseHandler.onFailure(failData);
			}
		}, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST + "/api/im/conversation",
				params);
	}

	/**
	 * Builds a JSON message and posts it to /api/msg/publish, the endpoint every publish method
	 * here shares. A pid that ConversationUtils.isValidPid accepts targets that conversation.
	 * Otherwise public is p for a party of at most two and a for larger ones, so three members
	 * give a. When pid is not valid, party must be non-null because its size is read.
	 */
	public void publishConversationTextMessage(int pid, String text,
			List<Integer> party, final ResponseHandler responseHandler) {
		try {

			JSONObject jsonData = new JSONObject();
			if (ConversationUtils.isValidPid(pid)) {
				jsonData.put("pid", pid);
			} else if (party.size() <= 2) {
				jsonData.put("public", "p");
			} else {
				jsonData.put("public", "a");
			}
			// ptype is i in every publish here, while mtype differs per method: t here, and p, a,
			// v, n, ut, ap, rp and f in the others.
			jsonData.put("ptype", "i");
			jsonData.put("mtype", "t");
			jsonData.put("text", text);
			// The party integers are sent as a JSON array alongside pid or public.
			if (party != null) {
				JSONArray jsonArray = new JSONArray(party);
				if (jsonArray != null)
					jsonData.put("party", jsonArray);
			}
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The whole object travels as one string form field, not as a JSON request body.
			params.add(new BasicNameValuePair("obj", jsonData.toString()));
			HttpRequestUtils.postRequest(new ResponseHandler() {

				@Override
				public void onSuccess(JSONObject succeedData) {
					responseHandler.onSuccess(succeedData);
				}

				@Override
				public void onFailure(JSONObject failData) {
					APIErrorHandler.report(failData);
					responseHandler.onFailure(failData);
				}
			}, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST + "/api/msg/publish",
					params);

		} catch (JSONException e) {
			// Rethrown unchecked so callers need not catch JSONException.
			throw new RuntimeException("Json converter error: " + e.getMessage());
		}
	}

	/**
	 * The request goes through UserAPIClient's UploadImageTask instead of HttpRequestUtils, with
	 * the prepared obj field, the image_url and the publish URL. When pid is not valid and the
	 * party has more than two members, no public field is set.
	 */
	public void publishConversationPhotoMessage(int pid, String image_url,
			List<Integer> party, int width, int height,
			final ResponseHandler responseHandler) {
		try {
			JSONObject jsonData = new JSONObject();
			if (ConversationUtils.isValidPid(pid)) {
				jsonData.put("pid", pid);
			} else if (party.size() <= 2) {
				jsonData.put("public", "p");
			} 
			if (party != null) {
				JSONArray jsonArray = new JSONArray(party);
				if (jsonArray != null)
					jsonData.put("party", jsonArray);
			}
			// width and height are sent exactly as given, with no range check.
			jsonData.put("width", width);
			jsonData.put("height", height);
			jsonData.put("ptype", "i");
			jsonData.put("mtype", "p");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("obj", jsonData.toString()));
			// UploadImageTask is an inner class, so it is created through the shared UserAPIClient
			// instance.
			UserAPIClient.UploadImageTask mUploadImageTask = UserAPIClient.instance().new UploadImageTask(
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
					}, params);
			// image_url and the publish URL are passed in that order as the task's execute
			// arguments.
			mUploadImageTask.executeOnExecutor(
					UserAPIClient.UploadImageTask.THREAD_POOL_EXECUTOR, image_url,
					API_HOST + "/api/msg/publish");

		} catch (JSONException e) {
			throw new RuntimeException("Json converter error: " + e.getMessage());
		}
	}

	/**
	 * obj carries only routing fields and mtype a, with no text or media fields. As in the photo
	 * method, a party of more than two with no valid pid gets no public field.
	 */
	public void publishConversationAudioMessage(int pid, List<Integer> party,
			final ResponseHandler responseHandler) {
		try {
			JSONObject jsonData = new JSONObject();
			if (ConversationUtils.isValidPid(pid)) {
				jsonData.put("pid", pid);
			} else if (party.size() <= 2) {
				jsonData.put("public", "p");
			}
			jsonData.put("ptype", "i");
			jsonData.put("mtype", "a");
			if (party != null) {
				JSONArray jsonArray = new JSONArray(party);
				if (jsonArray != null)
					jsonData.put("party", jsonArray);
			}
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("obj", jsonData.toString()));
			HttpRequestUtils.postRequest(new ResponseHandler() {

				@Override
				public void onSuccess(JSONObject succeedData) {
					responseHandler.onSuccess(succeedData);

				}

				@Override
				public void onFailure(JSONObject failData) {
					APIErrorHandler.report(failData);
					responseHandler.onFailure(failData);

				}
			}, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST + "/api/msg/publish",
					params);
		} catch (JSONException e) {
			throw new RuntimeException("Json converter error: " + e.getMessage());
		}
	}

	public void publishConversationVideoMessage(int pid, List<Integer> party,
			int orientation, String title, String longitude, String latitude,
			final ResponseHandler responseHandler) {
		try {
			JSONObject jsonData = new JSONObject();
			if (ConversationUtils.isValidPid(pid)) {
				jsonData.put("pid", pid);
			} else if (party.size() <= 2) {
				jsonData.put("public", "p");
			}
			// An empty or null title is left out of obj rather than sent as an empty string.
			if (!TextUtils.isEmpty(title)) {
				jsonData.put("title", title);
			}
			jsonData.put("ptype", "i");
			jsonData.put("mtype", "v");
			jsonData.put("orientation", orientation);
			// Location is sent only when both coordinates are non-empty, so a lone longitude or
			// latitude is dropped. orientation, by contrast, is always sent.
			if (!TextUtils.isEmpty(longitude) && !TextUtils.isEmpty(latitude)) {
				jsonData.put("longitude", longitude);
				jsonData.put("latitude", latitude);
			}

			if (party != null) {
				JSONArray jsonArray = new JSONArray(party);
				if (jsonArray != null)
					jsonData.put("party", jsonArray);
			}
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("obj", jsonData.toString()));
			HttpRequestUtils.postRequest(new ResponseHandler() {

				@Override
				public void onSuccess(JSONObject succeedData) {
					responseHandler.onSuccess(succeedData);
				}

				@Override
				public void onFailure(JSONObject failData) {

					APIErrorHandler.report(failData);
					responseHandler.onFailure(failData);
				}
			}, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST + "/api/msg/publish",
					params);

		} catch (JSONException e) {
			throw new RuntimeException("Json converter error: " + e.getMessage());
		}
	}

	public void publishConversationCardMessage(int pid, String uid,
			String screen_name, String introduction, String avatar_url,
			List<Integer> party, final ResponseHandler responseHandler) {
		try {
			JSONObject jsonData = new JSONObject();
			if (ConversationUtils.isValidPid(pid)) {
				jsonData.put("pid", pid);
			} else if (party.size() <= 2) {
				jsonData.put("public", "p");
			}
			jsonData.put("ptype", "i");
			jsonData.put("mtype", "n");
			if (party != null) {
				JSONArray jsonArray = new JSONArray(party);
				if (jsonArray != null)
					jsonData.put("party", jsonArray);
			}
			// The card fields form a nested JSON object whose string form becomes text, so obj
			// carries JSON inside a JSON string. Null optional fields are left out of the card.
			JSONObject card = new JSONObject();
			card.put("uid", uid);
			if (screen_name != null) {
				card.put("screen_name", screen_name);
			}
			if (introduction != null) {
				card.put("introduction", introduction);
			}
			if (avatar_url != null) {
				card.put("avatar_url", avatar_url);
			}
			jsonData.put("text", card.toString());

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("obj", jsonData.toString()));
			HttpRequestUtils.postRequest(new ResponseHandler() {

				@Override
				public void onSuccess(JSONObject succeedData) {
					responseHandler.onSuccess(succeedData);
				}

				@Override
				public void onFailure(JSONObject failData) {
					APIErrorHandler.report(failData);
					responseHandler.onFailure(failData);
				}
			}, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST + "/api/msg/publish",
					params);

		} catch (JSONException e) {
			throw new RuntimeException("Json converter error: " + e.getMessage());
		}
	}

	/**
	 * Sends a DELETE with pid and mid in the query. After reporting, a failure goes to
	 * APIErrorHandler.fakeRemovedCode404AsSuccess instead of onFailure directly, and that call
	 * decides how the caller's handler hears of it.
	 */
	public void deleteConversationMessage(int pid, int mid,
			final ResponseHandler responseHandler) {
		try {
			StringBuilder sb = new StringBuilder();
			appendURLArgument(sb, "pid", String.valueOf(pid));
			appendURLArgument(sb, "mid", String.valueOf(mid));
			HttpRequestUtils.deleteRequest(new ResponseHandler() {

				@Override
				public void onSuccess(JSONObject succeedData) {
					responseHandler.onSuccess(succeedData);
				}

				@Override
				public void onFailure(JSONObject failData) {
					APIErrorHandler.report(failData);
					APIErrorHandler.fakeRemovedCode404AsSuccess(failData,
							responseHandler);
				}
			}, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST
					+ "/api/im/conversation/msg?" + sb.toString());
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Url encoding error: " + e.getMessage());
		}
	}

	/**
	 * Posts to the same path that getConversationMessages reads. The flag is inverted on the wire:
	 * muteApn true sends apn=n and false sends apn=y.
	 */
	public void muteConversationApnNotification(boolean muteApn, int pid,
			final ResponseHandler responseHandler) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("pid", String.valueOf(pid)));
		if (muteApn) {
			params.add(new BasicNameValuePair("apn", "n"));
		} else {
			params.add(new BasicNameValuePair("apn", "y"));
		}
		HttpRequestUtils.postRequest(new ResponseHandler() {

			@Override
			public void onSuccess(JSONObject succeedData) {
				responseHandler.onSuccess(succeedData);
			}

			@Override
			public void onFailure(JSONObject failData) {
				APIErrorHandler.report(failData);
				responseHandler.onFailure(failData);
			}
		}, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST + "/api/im/conversation",
				params);
	}

	/**
	 * Targets an existing conversation only, because pid is put without a validity check. The new
	 * title travels in text with mtype ut.
	 */
	public void publishConversationChangeTitle(int pid, String title,
			final ResponseHandler responseHandler) {
		try {
			JSONObject jsonData = new JSONObject();
			jsonData.put("pid", pid);
			jsonData.put("ptype", "i");
			jsonData.put("mtype", "ut");
			jsonData.put("text", title);

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("obj", jsonData.toString()));
			HttpRequestUtils.postRequest(new ResponseHandler() {

				@Override
				public void onSuccess(JSONObject succeedData) {
					responseHandler.onSuccess(succeedData);
				}

				@Override
				public void onFailure(JSONObject failData) {
					APIErrorHandler.report(failData);
					responseHandler.onFailure(failData);
				}
			}, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST + "/api/msg/publish",
					params);

		} catch (JSONException e) {
			throw new RuntimeException("Json converter error: " + e.getMessage());
		}
	}

	/**
	 * Each map in addParty becomes one JSON object with the same keys, and the array's string form
	 * is stored in text, so two maps give text "[{...},{...}]". A null list omits text, while an
	 * empty list sends "[]".
	 */
	public void publishConversationAddPartyMessage(int pid,
			ArrayList<HashMap<String, Object>> addParty,
			final ResponseHandler responseHandler) {
		try {
			JSONObject jsonData = new JSONObject();
			jsonData.put("pid", pid);
			jsonData.put("ptype", "i");
			jsonData.put("mtype", "ap");

			if (addParty != null) {
				JSONArray jsonArray = new JSONArray();
				Iterator<HashMap<String, Object>> iterator = addParty.iterator();
				while (iterator.hasNext()) {
					JSONObject paramData = new JSONObject();
					HashMap<String, Object> hashMap = iterator.next();
					// In org.json, putting a null value removes the key, so null map entries do
					// not appear in the object.
					for (String key : hashMap.keySet()) {
						paramData.put(key, hashMap.get(key));
					}
					jsonArray.put(paramData);
				}
				jsonData.put("text", jsonArray.toString());
			}
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("obj", jsonData.toString()));
			HttpRequestUtils.postRequest(new ResponseHandler() {

				@Override
				public void onSuccess(JSONObject succeedData) {
					responseHandler.onSuccess(succeedData);
				}

				@Override
				public void onFailure(JSONObject failData) {
					APIErrorHandler.report(failData);
					responseHandler.onFailure(failData);
				}
			}, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST + "/api/msg/publish",
					params);
		} catch (JSONException e) {
			throw new RuntimeException("Json converter error: " + e.getMessage());
		}
	}

	/**
	 * Same payload shape as the add-party method but with mtype rp. Failures take the
	 * fakeRemovedCode404AsSuccess path, as message deletion does.
	 */
	public void publishConversationRemovePartyMessage(int pid,
			ArrayList<HashMap<String, Object>> removeParty,
			final ResponseHandler responseHandler) {
		try {
			JSONObject jsonData = new JSONObject();
			jsonData.put("pid", pid);
			jsonData.put("ptype", "i");
			jsonData.put("mtype", "rp");
			if (removeParty != null) {
				JSONArray jsonArray = new JSONArray();
				Iterator<HashMap<String, Object>> iterator = removeParty
						.iterator();
				while (iterator.hasNext()) {
					JSONObject paramData = new JSONObject();
					HashMap<String, Object> hashMap = iterator.next();
					for (String key : hashMap.keySet()) {
						paramData.put(key, hashMap.get(key));
					}
					jsonArray.put(paramData);
				}
				jsonData.put("text", jsonArray.toString());
			}
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("obj", jsonData.toString()));
			HttpRequestUtils.postRequest(new ResponseHandler() {

				@Override
				public void onSuccess(JSONObject succeedData) {
					responseHandler.onSuccess(succeedData);
				}

				@Override
				public void onFailure(JSONObject failData) {
					APIErrorHandler.report(failData);
					APIErrorHandler.fakeRemovedCode404AsSuccess(failData,
							responseHandler);
				}
			}, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST + "/api/msg/publish",
					params);
		} catch (JSONException e) {
			throw new RuntimeException("Json converter error: " + e.getMessage());
		}
	}

	/**
	 * Both pid and user are always sent as query arguments, in that order.
	 */
	public void getConversationParticipants(int pid, int user,
			final ResponseHandler responseHandler) {
		try {
			StringBuilder sb = new StringBuilder();
			appendURLArgument(sb, "pid", String.valueOf(pid));
			appendURLArgument(sb, "user", String.valueOf(user));
			String url = API_HOST + "/api/im/conversation/party?"
					+ sb.toString();
			HttpRequestUtils.getRequest(new ResponseHandler() {

				@Override
				public void onSuccess(JSONObject succeedData) {
					responseHandler.onSuccess(succeedData);
				}

				@Override
				public void onFailure(JSONObject failData) {
					APIErrorHandler.report(failData);
					responseHandler.onFailure(failData);
				}
			}, AsyncTask.THREAD_POOL_EXECUTOR, url);

		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Url encoding error: " + e.getMessage());
		}
	}

	/**
	 * The source is described by sourcePid, plus sourceMid when ConversationUtils.isValidMid
	 * accepts it. That object is wrapped under key i for a valid mid and under b otherwise, and
	 * the wrapper's string is stored in text. So pid 3 with valid mid 9 gives
	 * {"i":{"pid":3,"mid":9}}, and with an invalid mid it gives {"b":{"pid":3}}.
	 */
	public void forwardMessageToConversation(int pid, List<Integer> party,
			int sourcePid, int sourceMid, ResponseHandler responseHandler) {
		try {
			JSONObject jsonData = new JSONObject();
			if (ConversationUtils.isValidPid(pid)) {
				jsonData.put("pid", pid);
			} else if (party.size() <= 2) {
				jsonData.put("public", "p");
			} else {
				jsonData.put("public", "a");
			}
			jsonData.put("ptype", "i");
			jsonData.put("mtype", "f");
			JSONObject sourceObj = new JSONObject();
			sourceObj.put("pid", sourcePid);
			if (ConversationUtils.isValidMid(sourceMid)) {
				sourceObj.put("mid", sourceMid);
			}
			JSONObject jsonObj = new JSONObject();
			if (ConversationUtils.isValidMid(sourceMid)) {
				jsonObj.put("i", sourceObj);
			} else {
				jsonObj.put("b", sourceObj);
			}
			jsonData.put("text", jsonObj.toString());
			if (party != null) {
				JSONArray jsonArray = new JSONArray(party);
				if (jsonArray != null)
					jsonData.put("party", jsonArray);
			}
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("obj", jsonData.toString()));
			HttpRequestUtils.postRequest(new ResponseHandler() {

				@Override
				public void onSuccess(JSONObject succeedData) {
					responseHandler.onSuccess(succeedData);
				}

				@Override
				public void onFailure(JSONObject failData) {
					APIErrorHandler.report(failData);
					responseHandler.onFailure(failData);
				}
			}, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST + "/api/msg/publish",
					params);

		} catch (JSONException e) {
			throw new RuntimeException("Json converter error: " + e.getMessage());
		}
	}

	/**
	 * Appends key=value with both parts URL-encoded as UTF-8, adding & only when sb already has
	 * content, so the first argument has no separator. After version=1, adding key os with value A
	 * B gives version=1&os=A+B.
	 */
	private void appendURLArgument(StringBuilder sb, String key, String value)
			throws UnsupportedEncodingException {
		if (sb.length() > 0) {
			sb.append("&");
		}
		sb.append(URLEncoder.encode(key, "UTF-8"));
		sb.append("=");
		sb.append(URLEncoder.encode(value, "UTF-8"));
	}
}
