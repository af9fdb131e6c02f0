/*
 * Client for the broadcast endpoints, reached through a lazily created singleton. Read calls put
 * paging and id values into a Bundle for HttpRequestUtils.getRequest. Publish calls build a JSON
 * object and send it as a single form field named obj to one publish endpoint, setting ptype plus
 * a per-call mtype. Every call except getBroadcastFeeds wraps the caller's handler so that
 * failures go through APIErrorHandler.report first, and the two delete calls also turn a 404 into
 * success. JSON building errors are rethrown as RuntimeException.
 */
package com.elromex.live255.api;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.elromex.live255.utils.ConversationUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastAPIClient {
    public final static String PUBLISH_BROADCAST_MESSAGE_SUCCESS = "com.elromex.android.broadcast.PublishBroadcastMessageSuccess";
    public final static String PUBLISH_BROADCAST_MESSAGE_FAILURE = "com.elromex.android.broadcast.PublishBroadcastMessageFailure";
    
	private final static String API_HOST = "https://app.service.example";
	
	private static BroadcastAPIClient mInstance = null;
	
	/**
	 * Synchronized on the class, so concurrent first calls still create only one instance.
	 */
	public static synchronized BroadcastAPIClient instance() {
		if (mInstance == null)
			mInstance = new BroadcastAPIClient();
		return mInstance;
	}
	
    /**
     * Passes uid 0, which selects the general timeline endpoint.
     */
    public void getBroadcastTimeline(int beforeTime, int afterTime, ResponseHandler responseHandler) {
        getBroadcastTimeline(0, beforeTime, afterTime, responseHandler);
    }

    /**
     * Paging values of zero or less are omitted, and hot adds sort=hot. The caller's handler is
     * passed straight through, so failures here are not sent to APIErrorHandler.report.
     */
    public void getBroadcastFeeds(boolean hot, int at, int sinceAt, ResponseHandler responseHandler) {
        Bundle b = new Bundle();
        if (at > 0) {
            b.putString("before", String.valueOf(at));
        }
        if (sinceAt > 0) {
            b.putString("after", String.valueOf(sinceAt));
        }
        if (hot) {
            b.putString("sort", "hot");
        }
        HttpRequestUtils.getRequest(responseHandler, API_HOST + "/api/bc/channel", b);
    }
	
	/**
	 * A positive uid adds the uid parameter and switches to the studio endpoint; otherwise the
	 * timeline endpoint is used. For example, uid 0, at 100 and sinceAt 0 requests the timeline
	 * with only before=100.
	 */
	public void getBroadcastTimeline(int uid, int at, int sinceAt, final ResponseHandler responseHandler) {
		Bundle b = new Bundle();
		if (at > 0) {
			b.putString("before", String.valueOf(at));
		}
		if (sinceAt > 0) {
			b.putString("after",  String.valueOf(sinceAt));
		}
        String apiUrl;
        if (uid > 0) {
            b.putString("uid", String.valueOf(uid));
            apiUrl = API_HOST + "/api/bc/studio";
        } else {
            apiUrl = API_HOST + "/api/bc/timeline";
        }
		
		HttpRequestUtils.getRequest(new ResponseHandler() {
			@Override
			public void onSuccess(JSONObject data) {
				responseHandler.onSuccess(data);
			}
			
			@Override
			public void onFailure(JSONObject data) {
				APIErrorHandler.report(data);
				responseHandler.onFailure(data);
			}
		}, apiUrl, b);
	}
	
	/**
	 * pid is always sent, even when it is zero; before and after are sent only when positive.
	 */
	public void loadBroadcastComments(int pid, int at, int sinceAt, final ResponseHandler responseHandler) {
		Bundle b = new Bundle();
		b.putString("pid", String.valueOf(pid));
		if(at > 0) {
			b.putString("before", String.valueOf(at));
		}
		if(sinceAt > 0) {
			b.putString("after", String.valueOf(sinceAt));
		}
		HttpRequestUtils.getRequest(new ResponseHandler() {
			@Override
			public void onSuccess(JSONObject data) {
				responseHandler.onSuccess(data);
			}

			@Override
			public void onFailure(JSONObject data) {
				APIErrorHandler.report(data);
				responseHandler.onFailure(data);
			}
		}, API_HOST + "/api/bc/broadcast", b);
	}
	
	public void publishBroadcastPhotoMessage(String content, int width, int height, String compressedImageFile, Boolean isPublic, 
			final ResponseHandler responseHandler) {
		publishBroadcastPhotoMessage(0, content, width, height, compressedImageFile, isPublic, responseHandler);
	}
	
	/**
	 * isPublic is unboxed and so must be non-null: true sends public a and false sends p. gid is
	 * added only for a positive identity and text only when non-empty, while width and height are
	 * always sent.
	 */
	public void publishBroadcastPhotoMessage(int identity,
	        String content,
	        int width,
	        int height,
	        String compressedImageFile,
	        Boolean isPublic,
	        final ResponseHandler responseHandler) {
		try {
			JSONObject message = new JSONObject();
			if (identity > 0) {
			    message.put("gid", identity);
			}
			if (isPublic) {
				message.put("public", "a");
			} else {
				message.put("public", "p");
			}
			message.put("ptype", "b");
			message.put("mtype", "p");
			if (!TextUtils.isEmpty(content)) {
				message.put("text", content);
			}
			message.put("width", width);
			message.put("height", height);
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("obj", message.toString()));
			
			// The task is created with the obj field and receives the image file path and the
			// publish URL as its two execution parameters below.
			UserAPIClient.UploadImageTask uploadTask = UserAPIClient.instance().new UploadImageTask(new ResponseHandler() {
				@Override
				public void onSuccess(JSONObject data) {
					responseHandler.onSuccess(data);
				}
				
				@Override
				public void onFailure(JSONObject data) {
					APIErrorHandler.report(data);
					responseHandler.onFailure(data);
				}
			}, nameValuePairs);
			
			// Uses the shared AsyncTask thread pool, so this upload runs in parallel with other
			// tasks rather than queueing on the serial executor.
			uploadTask.executeOnExecutor(UserAPIClient.UploadImageTask.THREAD_POOL_EXECUTOR, compressedImageFile, API_HOST + "/api/msg/publish");
		} catch (JSONException e) {
			throw new RuntimeException("Json converter error: " + e.getMessage());
		}
	}

	/**
	 * A comment is a public text message attached to pid, with no gid.
	 */
	public void publishComment(int pid, String comment, ResponseHandler responseHandler) {
		publishBroadcastTextMessage(pid, 0, comment, true, responseHandler);
	}
	
	public void publishBroadcastTextMessage(String comment, Boolean isPublic, final ResponseHandler responseHandler) {
		publishBroadcastTextMessage(0, 0, comment, isPublic, responseHandler);
	}

    public void publishBroadcastTextMessage(int identity, String comment, Boolean isPublic, final ResponseHandler responseHandler) {
        publishBroadcastTextMessage(0, identity, comment, isPublic, responseHandler);
    }
	
	/**
	 * Unlike the audio and video calls, a text message carries both pid (when positive) and the
	 * public flag. text is always put, even when empty.
	 */
	public void publishBroadcastTextMessage(int pid,
	        int identity,
	        String comment,
	        Boolean isPublic,
	        final ResponseHandler responseHandler) {
		try {
			JSONObject message = new JSONObject();
			if (pid > 0) {
				message.put("pid", pid);
			}
			if (isPublic) {
				message.put("public", "a");
			} else {
				message.put("public", "p");
			}
			if (identity > 0) {
			    message.put("gid", identity);
			}
			message.put("ptype", "b");
			message.put("mtype", "t");
			message.put("text", comment);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("obj", message.toString()));

			HttpRequestUtils.postRequest(new ResponseHandler() {
				@Override
				public void onSuccess(JSONObject data) {
					responseHandler.onSuccess(data);
				}
				
				@Override
				public void onFailure(JSONObject data) {
					APIErrorHandler.report(data);
					responseHandler.onFailure(data);
				}
			}, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST + "/api/msg/publish", nameValuePairs);
		} catch (JSONException e) {
			throw new RuntimeException("Json converter error: " + e.getMessage());
		}
	}
	
	public void publishAudioComment(int pid, final ResponseHandler responseHandler) {
		publishBroadcastAudioMessage(pid, true, responseHandler);
	}
	
	public void publishBroadcastAudioMessage(int pid, boolean isPublic, final ResponseHandler responseHandler) {
		publishBroadcastAudioMessage(pid, 0, isPublic, responseHandler);
	}

    /**
     * When isValidPid accepts pid, the message is tied to that broadcast and no public flag is
     * sent; otherwise public is a or p. The object carries only routing fields and no content
     * field.
     */
    public void publishBroadcastAudioMessage(int pid, int identity, boolean isPublic, final ResponseHandler responseHandler) {
		try {
			JSONObject message = new JSONObject();
            if (ConversationUtils.isValidPid(pid)) {
				message.put("pid", pid);
            } else if (isPublic) {
                message.put("public", "a");
            } else {
                message.put("public", "p");
            }
            if (identity > 0) {
                message.put("gid", identity);
            }
			message.put("ptype", "b");
			message.put("mtype", "a");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("obj", message.toString()));
	
			HttpRequestUtils.postRequest(new ResponseHandler() {
				@Override
				public void onSuccess(JSONObject data) {
					responseHandler.onSuccess(data);
				}
				
				@Override
				public void onFailure(JSONObject data) {
					APIErrorHandler.report(data);
					responseHandler.onFailure(data);
				}
			}, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST + "/api/msg/publish", nameValuePairs);
		} catch (JSONException e) {
			throw new RuntimeException("Json converter error: " + e.getMessage());
		}
	}

	public void publishBroadcastVideoMessage(int pid, boolean isPublic, int orientation, String caption, String longitude, String latitude, final ResponseHandler responseHandler) {
		publishBroadcastVideoMessage(pid, 0, isPublic, orientation, caption, longitude, latitude, responseHandler);
	}

    /**
     * Uses the same pid-or-public routing as the audio call. title is sent only when non-empty,
     * and location only when both longitude and latitude are non-empty; orientation is always
     * sent.
     */
    public void publishBroadcastVideoMessage(int pid, int identity, boolean isPublic, int orientation, String title, String longitude, String latitude, final ResponseHandler responseHandler) {
		try {
			JSONObject message = new JSONObject();
            if (ConversationUtils.isValidPid(pid)) {
				message.put("pid", pid);
            } else if (isPublic) {
                message.put("public", "a");
            } else {
                message.put("public", "p");
            }
			
			if (identity > 0) {
			    message.put("gid", identity);
			}
			if(!TextUtils.isEmpty(title)) {
				message.put("title", title);
			}
			
			message.put("orientation", orientation);
			if (!TextUtils.isEmpty(longitude) && !TextUtils.isEmpty(latitude)) {
			    message.put("longitude", longitude);
			    message.put("latitude", latitude);
			}

			message.put("ptype", "b");
			message.put("mtype", "v");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("obj", message.toString()));
	
			HttpRequestUtils.postRequest(new ResponseHandler() {
				@Override
				public void onSuccess(JSONObject data) {
					responseHandler.onSuccess(data);
				}
				
				@Override
				public void onFailure(JSONObject data) {
					APIErrorHandler.report(data);
					responseHandler.onFailure(data);
				}
			}, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST + "/api/msg/publish", nameValuePairs);
		} catch (JSONException e) {
			throw new RuntimeException("Json converter error: " + e.getMessage());
		}
	}
	

	public void getBroadcast(int pid, final ResponseHandler responseHandler) {
		Bundle b = new Bundle();
		b.putString("pid", String.valueOf(pid));
		HttpRequestUtils.getRequest(new ResponseHandler() {
			@Override
			public void onSuccess(JSONObject data) {
				responseHandler.onSuccess(data);
			}
			
			@Override
			public void onFailure(JSONObject data) {
				APIErrorHandler.report(data);
				responseHandler.onFailure(data);
			}
		}, API_HOST + "/api/bc/broadcast", b);
	}

    /**
     * Each pid becomes a repeated pid[] query argument built by ApiHelper.appendURLArgument. If
     * encoding fails, the stack trace is printed and the request still goes out with the arguments
     * built so far. An empty list leaves the URL ending in a bare question mark.
     */
    public void getBroadcastCounter(List<Integer> pids, final ResponseHandler responseHandler) {
        StringBuilder args = new StringBuilder();
        try {
            for (Integer pid : pids) {
                ApiHelper.appendURLArgument(args, "pid[]", String.valueOf(pid.intValue()));
            }
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        HttpRequestUtils.getRequest(new ResponseHandler() {
            @Override
            public void onSuccess(JSONObject data) {
                responseHandler.onSuccess(data);
            }
            
            @Override
            public void onFailure(JSONObject data) {
                APIErrorHandler.report(data);
                responseHandler.onFailure(data);
            }
        }, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST + "/api/bc/specific" + "?" + args.toString());
    }
	
	/**
	 * pid is placed directly in the query string. After reporting, a 404 counts as success with
	 * null data, so deleting a broadcast that is already removed completes normally.
	 */
	public void deleteBroadcast(int pid, final ResponseHandler responseHandler) {
		HttpRequestUtils.deleteRequest(new ResponseHandler() {
				@Override
				public void onSuccess(JSONObject data) {
					responseHandler.onSuccess(data);
				}

				@Override
				public void onFailure(JSONObject data) {
					APIErrorHandler.report(data);
					APIErrorHandler.fakeRemovedCode404AsSuccess(data, responseHandler);
				}
		}, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST + "/api/bc/broadcast" + "?pid=" + pid);
	}
	
	/**
	 * Sends pid only when it is positive, with mtype l, to the shared publish endpoint.
	 */
	public void saveLikeNumbers(int pid, int number, final ResponseHandler responseHandler) {
		JSONObject message = new JSONObject();
		
		try {
			if (pid > 0) {
				message.put("pid", pid);
			}
			message.put("ptype", "b");
			message.put("mtype", "l");
		}catch (JSONException e) {
			throw new RuntimeException("Json convert error: " + e.getMessage());
		}
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("obj", message.toString()));
		
		HttpRequestUtils.postRequest(new ResponseHandler() {
			
			@Override
			public void onSuccess(JSONObject data) {
				responseHandler.onSuccess(data);
			}
			
			@Override
			public void onFailure(JSONObject data) {
				APIErrorHandler.report(data);
				responseHandler.onFailure(data);
			}
		}, AsyncTask.THREAD_POOL_EXECUTOR, API_HOST + "/api/msg/publish", nameValuePairs);
	}
	
	/**
	 * after is sent even when it is zero, unlike the paging parameters in the other calls.
	 */
	public void loadNotificationSinceTime(long updatedAfter, final ResponseHandler responseHandler) {
		Bundle b = new Bundle();
		b.putString("after", String.valueOf(updatedAfter));
		HttpRequestUtils.getRequest(new ResponseHandler() {
			
			@Override
			public void onSuccess(JSONObject data) {
				responseHandler.onSuccess(data);
			}
			
			@Override
			public void onFailure(JSONObject data) {
				APIErrorHandler.report(data);
				responseHandler.onFailure(data);
			}
		}, API_HOST + "/api/bc/unread" , b);
	}
	
	/**
	 * pid and mid are sent as Bundle parameters, and a 404 is handed to onSuccess with null data,
	 * as in deleteBroadcast.
	 */
	public void removeComment(int pid, int mid, final ResponseHandler responseHandler) {
		Bundle b = new Bundle();
		b.putString("pid", String.valueOf(pid));
		b.putString("mid", String.valueOf(mid));
		
		HttpRequestUtils.deleteRequest(new ResponseHandler() {
			
			@Override
			public void onSuccess(JSONObject data) {
				responseHandler.onSuccess(data);
			}
			
			@Override
			public void onFailure(JSONObject data) {
				APIErrorHandler.report(data);
				APIErrorHandler.fakeRemovedCode404AsSuccess(data, responseHandler);
			}
		}, API_HOST + "/api/bc/broadcast/msg" , b);
	}
}
