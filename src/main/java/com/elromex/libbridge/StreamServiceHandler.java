/*
 * Bridges Java callers to a native streaming library through one dedicated HandlerThread. Public
 * request methods pack their arguments into a Message and return at once. ServiceHandler then runs
 * the requests one at a time in send order, calls the natives, and hands results to
 * StreamingCallback objects on the caller Activity's UI thread. Once init runs, the handler polls
 * the native event queue every 50 ms and passes each event to the attached observers, until
 * terminate clears the polling flag. State is split between the handler thread (observers, user
 * ID, combining set) and the singleton's timestamp set, which task-done events fill and
 * extractVideoSampleStamp drains.
 */
package com.elromex.libbridge;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MediaBox;
import com.coremedia.iso.boxes.MediaInformationBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.SampleTableBox;
import com.coremedia.iso.boxes.TimeToSampleBox;
import com.coremedia.iso.boxes.TrackBox;
import com.elromex.live255.model.M3U8Duration;
import com.elromex.live255.recorder.Recorder;
import com.elromex.live255.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Singleton reached through instance(). Most request methods only post a message, so their work
 * and any callback happen later on the service thread, not inside the call.
 */
public class StreamServiceHandler {
	
	/**
	 * The same value is OR-ed into the high byte of the two-byte form. Any leading byte of 0xc0 or
	 * more therefore marks a two-byte entry, and a one-byte entry is always below 0xc0.
	 */
	static final int kTimestampEncodeValue = 0xc0;  // Sample durations below this value are encoded in a single byte.
	/**
	 * Result codes arrive as the eventValue of polled events. The poll handler compares only
	 * against Success, and only when the event type is StreamingTaskDone.
	 */
	public static final int kEventTaskDoneResult_Success      = 0;          
	public static final int kEventTaskDoneResult_UserStopped  = 1;
	public static final int kEventTaskDoneResult_HttpBufferOverflow = -5;
	public static final int kEventTaskDoneResult_ProgramFailed      = -6;
	public static final int kEventTaskDoneResult_InvalidToken       = -7;
	public static final int kEventTaskDoneResult_NetworkFailed      = -8;
	public static final int kEventTaskDoneResult_MediaFileFailure   = -9;
	
	/**
	 * Event type codes passed unchanged to StreamingObserver.streamingEventUpdate. The poll
	 * handler gives special treatment only to StreamingTaskDone.
	 */
	public static final int kEventType_StreamingTaskDone      = 0;
	public static final int kEventType_StreamingTaskCreated   = 1;
	public static final int kEventType_StreamingTaskRemoved   = 2;
	public static final int kEventType_TransferredSeconds     = 3;
	public static final int kEventType_TransferredBytes       = 4;
	public static final int kEventType_StreamingTaskAdded     = 5;
	
	/**
	 * Created lazily by the synchronized instance() and never cleared.
	 */
	private static StreamServiceHandler sHandler;
	private static final String TAG    = StreamServiceHandler.class.getSimpleName();
	/**
	 * Used as the name of the HandlerThread started in the constructor.
	 */
	public static final String STREAMING_SERVICE = "com.elromex.libbridge.StreamServiceHandler";
	
	/**
	 * Message "what" codes understood by ServiceHandler.handleMessage. The values 96 to 120 are
	 * distinct, so each one selects exactly one case.
	 */
	private static final int REMOVE_UNUSED_FILES_MESSAGE    = 96;
	private static final int ATTACH_OBSERVER_MESSAGE        = 97;
	private static final int DETACH_OBSERVER_MESSAGE        = 98;
	private static final int POLL_EVENT_MESSAGE             = 99;
	private static final int INIT_STREAMING_MESSAGE         = 100;
	private static final int TERMINATE_STREAMING_MESSAGE    = 101;
	private static final int NEW_TASK_MESSAGE               = 102;
	private static final int START_LIVE_TASK_MESSAGE        = 103;
	private static final int STOP_SIGNAL_MESSAGE            = 104;
	private static final int LOAD_STREAMING_TASK_MESSAGE    = 105;
	private static final int START_FILE_STREAMING_TASK      = 106;
	private static final int REMOVE_FILE_STREAMING_TASK     = 107;
	private static final int STOP_FILE_STREAMING_TASK       = 108;
	private static final int READ_STREAMING_TASK_INFO       = 109;
	private static final int READ_ALL_STREAMING_TASKS       = 110;
	private static final int STOP_ALL_TASKS_MESSAGE         = 111;
	private static final int NEW_TASK_MESSAGE_AUDIO         = 112;
	private static final int START_LIVE_TASK_MESSAGE_AUDIO  = 113;
	private static final int START_FILE_STREAMING_TASK_AUDIO = 114;
	private static final int REMOVE_FILE_STREAMING_TASK_WITH_UUID = 115;
	private static final int ADD_COMBINING_FILES_MESSAGE    = 116;
	private static final int REMOVE_COMBINING_FILES_MESSAGE = 117;
	private static final int NEW_TASK_MESSAGE_SMALLVIDEO    = 118;
	private static final int START_LIVE_TASK_MESSAGE_SMALLVIDEO = 119;
	private static final int START_FILE_STREAMING_TASK_SMALLVIDEO = 120;
	/**
	 * Gap between polls. Each poll reads at most one event, so at 50 ms no more than about 20
	 * events per second are drained.
	 */
	private static final int POLL_STREAMING_EVENT_DELAY_MILLIS = 50;
	
	
	/**
	 * Added on the service thread when a task finishes successfully, and removed in
	 * extractVideoSampleStamp's finally block. While a path is in the set, removeUnusedMediaFiles
	 * will not delete that file.
	 */
	HashSet<String> mTimestampVideoFilesSet = new HashSet<String>(); //The local video files that are being processed for attaching timestamp.

	/**
	 * These lifecycle and task natives are called from handleMessage on the service thread, so
	 * from this class they reach the library one request at a time.
	 */
	private static native void InitStreamingLibrary(String documentDirectory, String defaultUserAgent);
	private static native void TerminateStreamingLibrary();
	private static native void LoadStreamingTasksFromDisk(String userPath);
	/**
	 * Returns an int task handle. The listing loops treat a handle of 0 as no task.
	 */
	private static native int NewLiveStreamingTask(String taskUuid, String videoMediaFile, String audioMediaFile);
	private static native boolean StartLiveStreamingTask(int streamingTask, String publishUrl, String accessToken, int videoFrameRate, String videoFile, String audioFile);
	private static native boolean StartFileStreamingTask(int streamingTask, String publishUrl, String accessToken, int videoFrameRate, String videoFile, String audioFile);
	private static native void SendRecorderStoppedSignal(int streamingTask);
	private static native void StopFileStreamingTask(int streamingTask);
	private static native void RemoveFileStreamingTask(int streamingTask);
	private static native int GetFileStreamingTasksNum();
	private static native int GetNthFileStreamingTask(int index);
	/**
	 * Fills the given StreamingTaskInfo and returns whether it succeeded. Callers copy the handle
	 * into the info themselves afterwards.
	 */
	private static native boolean ReadStreamingTaskInfo(int streamingTask, Object taskInfo);
	private static native void StopAllStreamingTasks();
	private static native int NewAudioLiveStreamingTask(String taskUuid, String audioFile);
	private static native boolean StartAudioLiveStreamingTask(int streamingTask, String publishUrl, String accessToken, String audioFile);
	private static native boolean StartAudioFileStreamingTask(int streamingTask, String publishUrl, String token, String audioFile);
	private static native int NewSmallVideoLiveStreamingTask(String taskUuid, String videoMediaFile, String audioMediaFile);
	private static native boolean StartSmallVideoLiveStreamingTask(int streamingTask, String publishUrl, String accessToken, int videoFrameRate, String videoFile, String audioFile);
	private static native boolean StartSmallVideoFileStreamingTask(int streamingTask, String publishUrl, String accessToken, int videoFrameRate, String videoFile, String audioFile);
	
	/**
	 * Called directly on the caller's thread by parseDuarationFromM3U8, not through the handler.
	 */
	private static native M3U8Duration ParseDuarationFromM3U8(String content);
	private static native int AppendFileStreamingTask(String publishUrl, String localFile);
	
	/**
	 * Fills the given StreamingEvent and returns true when an event was available.
	 */
	private static native boolean PollStreamingEvent(Object event);
	
	/**
	 * Start to encode the raw video data to video sample file.
	 * @param videoSampleFile
	 * @return
	 */
	public static native boolean StartVideoEncoding(String videoSampleFile);

	/**
	 * Feed a raw video frame.
	 * @param videoFrameRate
	 * @param yuvData
	 * @param length
	 */
	public static native void FeedVideoFrame(int videoFrameRate, byte[] yuvData, int length);
	
	public static native void StopVideoEncoding();
	
	public static native boolean OpenVideoEncoder();
	
	public static native void CloseVideoEncoder();
	
	/**
	 * Make H264 video file.
	 * @param videoSampleFile
	 * @return
	 */
	public static native String MakeH264File(String videoSampleFile);
	
	static native String MakeUploadTimestampSignature(int timestamp);

	static native String MakeYuncaiSignature(String first, String second);

	
    /**
     * Called on the UI thread of the Activity it was attached with. The obj argument carries the
     * event's video file path.
     */
    public interface StreamingObserver {
    	void streamingEventUpdate(int eventType, int streamingTask, int eventValue, String eventDesc, Object obj);
    }
    
    /**
     * Pairs an observer with the Activity whose UI thread receives its events. Detach matches both
     * fields by reference.
     */
    private static class ObserverElement {
    	public Activity activity;
    	public StreamingObserver observer;
    }
    
    /**
     * The callback gets an ArrayList of StreamingTaskInfo; tasks whose handle is 0 or whose info
     * cannot be read are left out. onFailure is never called for this request, and an empty list
     * is delivered when no tasks exist.
     */
    public final void readAllStreamingTasks(StreamingCallback callback) {
    	Message msg = new Message();
    	msg.what = READ_ALL_STREAMING_TASKS;
    	
    	StreamingMessageBody msgBody = new StreamingMessageBody();
    	msgBody.callback = callback;
    	
    	msg.obj = msgBody;
    	mServiceHandler.sendMessage(msg);
    }
    
    /**
     * Calls onSuccess with a StreamingTaskInfo whose handle is set, or onFailure when the native
     * read fails.
     */
    public final void readStreamingTaskInfo(int streamingTask, StreamingCallback callback) {
    	Message msg = new Message();
    	msg.what = READ_STREAMING_TASK_INFO;
    	msg.arg1 = streamingTask;
    	
    	StreamingMessageBody msgBody = new StreamingMessageBody();
    	msgBody.callback = callback;
    	
    	msg.obj = msgBody;
    	mServiceHandler.sendMessage(msg);
    }
    
    /**
     * Both callbacks run through mActivity.runOnUiThread, so the Activity must be non-null.
     */
    public static abstract class StreamingCallback {
    	Activity mActivity;
    	public StreamingCallback(Activity activity) {
    		mActivity = activity;
    	}
    	
    	public abstract void onSuccess(Object result);
    	public abstract void onFailure();
    }
    
    /**
     * Mutable holder passed to PollStreamingEvent, which fills it; a new one is made for each
     * poll.
     */
    public static final class StreamingEvent {
    	private int mEventType;
    	private int mEventValue;
    	private int mStreamingTask;
    	private String mEventDesc;
    	private String mVideoFile;
    	
		public int getEventType() {
			return mEventType;
		}
		public void setEventType(int eventType) {
			this.mEventType = eventType;
		}
		public int getEventValue() {
			return mEventValue;
		}
		public void setEventValue(int eventValue) {
			this.mEventValue = eventValue;
		}
		public int getStreamingTask() {
			return mStreamingTask;
		}
		public void setStreamingTask(int streamingTask) {
			this.mStreamingTask = streamingTask;
		}
		public String getEventDesc() {
			return mEventDesc;
		}
		public void setEventDesc(String eventDesc) {
			this.mEventDesc = eventDesc;
		}
		public String getVideoFile() {
			return mVideoFile;
		}
		public void setVideoFile(String videoFile) {
			this.mVideoFile = videoFile;
		}
    	
    }
    
    /**
     * Filled by ReadStreamingTaskInfo. The handle field is set afterwards by the Java caller, and
     * the UUID-based removal reads mUuid directly.
     */
    public static final class StreamingTaskInfo {
    	public static final int kDisplayTaskState_Success    = 0;
    	public static final int kDisplayTaskState_Idle       = 1;
    	public static final int kDisplayTaskState_Processing = 2;
    	public static final int kDisplayTaskState_Failure    = 3;
    	
    	private int mStreamingTask;
    	private String mUuid;
    	private String mPublishUrl;
    	private String mVideoFile;
    	private String mAudioFile;
    	private int mUploadedBytes;
    	private String mRecordingTimeBegin;
    	private int mDisplayState;
    	
		public int getStreamingTask() {
			return mStreamingTask;
		}
		public void setStreamingTask(int streamingTask) {
			this.mStreamingTask = streamingTask;
		}
		public String getUuid() {
			return mUuid;
		}
		public void setUuid(String uuid) {
			this.mUuid = uuid;
		}
		public String getPublishUrl() {
			return mPublishUrl;
		}
		public void setPublishUrl(String publishUrl) {
			this.mPublishUrl = publishUrl;
		}
		public String getVideoFile() {
			return mVideoFile;
		}
		public void setVideoFile(String videoFile) {
			this.mVideoFile = videoFile;
		}
		public String getAudioFile() {
			return mAudioFile;
		}
		public void setAudioFile(String audioFile) {
			this.mAudioFile = audioFile;
		}
		public int getUploadedBytes() {
			return mUploadedBytes;
		}
		public void setUploadedBytes(int uploadedBytes) {
			this.mUploadedBytes = uploadedBytes;
		}
		public String getRecordingTimeBegin() {
			return mRecordingTimeBegin;
		}
		public void setRecordingTimeBegin(String recordingTimeBegin) {
			this.mRecordingTimeBegin = recordingTimeBegin;
		}
		public int getDisplayState() {
			return mDisplayState;
		}
		public void setDisplayState(int displayState) {
			this.mDisplayState = displayState;
		}
    	
    }

	/**
	 * The only way requests reach the service thread; every public request method sends through
	 * it.
	 */
	private final Handler mServiceHandler;
    
    /**
     * Static nested class, so it holds no outer reference and reaches the singleton through
     * instance(). Its fields are touched only inside handleMessage on its own looper thread.
     */
    private static class ServiceHandler extends Handler {
    	/**
    	 * Empty until a LOAD message arrives. Until then the cleanup filter is just "_", which
    	 * matches any path containing an underscore.
    	 */
    	private String mUserID;
    	/**
    	 * Set by INIT and cleared by TERMINATE; the poll case reschedules itself only while it is
    	 * true.
    	 */
    	private boolean mRepeatPollingEvent;
    	
    	/**
    	 * The media files that are in combining process.
    	 */
    	private HashSet<String> mCombinedMediaFilesSet;
    	
    	/**
    	 * The combining set stays null until the first ADD_COMBINING_FILES message.
    	 */
    	ServiceHandler(Looper looper) {
    		super(looper);
    		mUserID = "";
    		mObservers = new ArrayList<ObserverElement>();
    	}
    	
    	/**
    	 * Posts to the callback Activity's UI thread. The object may be an Integer handle, a
    	 * StreamingTaskInfo, a list or null, depending on the request.
    	 */
    	private void invokeSuccessCallback(final StreamingCallback callback, final Object object) {
        	callback.mActivity.runOnUiThread(new Runnable() { 
    			public void run() {
        			callback.onSuccess(object);
        		}
    		});
        }
    	
    	private void invokeFailureCallback(final StreamingCallback callback) {
    		callback.mActivity.runOnUiThread(new Runnable() {
    			public void run() {
    	    		callback.onFailure(); 
    			}
    		});
    	}
    	
    	/**
    	 * Observers whose Activity is finishing are skipped for this event but stay in the list
    	 * until detached.
    	 */
    	private void updateStreamingEvent(final int eventType, final int streamingTask, final int eventValue, final String eventDesc, final Object obj) {
    		// This is the streaming service thread, so mObservers does not need synchronization.
    		for (final ObserverElement o : mObservers) {
    			if (!o.activity.isFinishing()) {
    				o.activity.runOnUiThread(new Runnable() {
    					public void run() {
    						o.observer.streamingEventUpdate(eventType, streamingTask, eventValue, eventDesc, obj);
    					}
    				});
        		}
    		}
    	}
    	
        /**
         * Changed only by ATTACH and DETACH messages. Duplicates are allowed: a pair attached
         * twice gets each event twice, and one detach removes just one copy.
         */
        private ArrayList<ObserverElement> mObservers;
        
        /**
         * A null set means nothing has been marked as combining, so no file is protected by this
         * check.
         */
        private boolean mediaFileIsCombing(String mediaFile) {
        	return (mCombinedMediaFilesSet == null) ? false : mCombinedMediaFilesSet.contains(mediaFile);
        }
        
        /**
         * Collects the paths that must survive, deletes every other file of the current user in
         * the storage root, then prunes cached publish data. The upload list, the timestamp set
         * and the combining set are each checked.
         */
        private void removeUnusedMediaFiles(Activity activity) {
        	HashSet<String> filesInUse = new HashSet<String>();
        	
        	{
        		// Ignore the video and audio sample files used by new recorder.
            	filesInUse.add(Recorder.getAudioSampleFileName(activity));
            	filesInUse.add(Recorder.getVideoSampleFileName(activity));
        	}
        	// Stays null when there are no tasks; otherwise it holds one slot per task. A slot
        	// stays null when its handle is 0 or its info cannot be read.
        	String[] uuidsFilter = null;
    		int streamingTaskNum = StreamServiceHandler.GetFileStreamingTasksNum();
    		if (streamingTaskNum > 0) {
    			uuidsFilter = new String[streamingTaskNum];
    		}
    		
        	// Ignore files that are being uploaded.
    		StreamingTaskInfo taskInfo = new StreamingTaskInfo();
    		// Each readable task protects its UUID, its audio and video files, and the video's
    		// .jpg thumbnail.
    		for (int i = 0; i < streamingTaskNum; i++) {
    			int streamingTask = StreamServiceHandler.GetNthFileStreamingTask(i);
    			if (streamingTask != 0 && StreamServiceHandler.ReadStreamingTaskInfo(streamingTask, taskInfo)) {
    				uuidsFilter[i] = taskInfo.getUuid();
    				final String audioFilePath = taskInfo.getAudioFile();
    				filesInUse.add(audioFilePath);
    				
    				final String videoFilePath = taskInfo.getVideoFile();
    		    	filesInUse.add(videoFilePath);
    		    	filesInUse.add(videoFilePath + ".jpg"); //The thumbnail image.
    			}
    		}
    		
        	// Ignore files that are being timestamped.
        	final HashSet<String> timestampVideoFiles = StreamServiceHandler.instance().mTimestampVideoFilesSet;
        	// listFiles returns null if the directory is missing or unreadable. In that case
        	// nothing is deleted, but the cache pruning below still runs.
        	final File dir = new File(StorageUtils.getRootDirectory(activity));
            final File[] files = dir.listFiles();
            
            if (files != null) {
	            for (File file : files) {
	            	final String filePath = file.getPath();
	            	// Only the current user's media files are candidates for deletion.
	            	if (!filePath.contains(mUserID + "_") || filePath.contains(".txt")) {
	            		// The match is a substring test on the full path, not a prefix test.
	            		// Example with user "u1": "/root/u1_a.mp4" is a candidate,
	            		// "/root/u2_a.mp4" is skipped, and "/root/u1_a.txt" is skipped because of
	            		// the .txt test.
	            		continue;
	            	}

	            	// Any of the three sets keeps the file. The combining set applies only once an
	            	// ADD_COMBINING_FILES message has been handled before this one.
	            	if (filesInUse.contains(filePath) || timestampVideoFiles.contains(filePath) || mediaFileIsCombing(filePath)) {
	            		continue;
	            	}

	            	// A failed delete is ignored and the loop goes on.
	            	file.delete();
	            }
            }
            
            // Runs even when uuidsFilter is null or holds null slots.
            CacheStore.removeMediaPublishDataWithFilter(uuidsFilter);
        }
        
    	/**
    	 * All requests run here on the single looper thread, in the order they were sent. A
    	 * request sent after another cannot overtake it.
    	 */
    	@Override
        public void handleMessage(Message msg) {
    		switch (msg.what) {
    		
    		case REMOVE_UNUSED_FILES_MESSAGE: {
    				// The Activity supplies the context for the recorder sample names and the
    				// storage root.
    				final Activity activity = (Activity) msg.obj;
        			removeUnusedMediaFiles(activity);
        		}
        		break;
    			
    		case ATTACH_OBSERVER_MESSAGE:
    			mObservers.add((ObserverElement) msg.obj);
    			break;
    		
    		case DETACH_OBSERVER_MESSAGE: {
    				final ObserverElement o = (ObserverElement) msg.obj;
    				// Removing during the for-each is safe only because break follows at once, so
    				// the iterator never advances after the change. Only the first matching pair
    				// is removed.
    				for (ObserverElement e : mObservers) {
    					if (e.activity == o.activity && e.observer == o.observer) {
    						mObservers.remove(e);
    						break;
    					}
    				}
    				
    			}
    			break;
    		
    		case POLL_EVENT_MESSAGE:
    			{
    				final StreamingEvent streamingEvent = new StreamingEvent();
    				if (PollStreamingEvent(streamingEvent)) {
    					int eventType = streamingEvent.getEventType();
    					int eventValue = streamingEvent.getEventValue();
    					int streamingTask = streamingEvent.getStreamingTask();
    					String eventDesc = streamingEvent.getEventDesc();
    					String videoFile = streamingEvent.getVideoFile();
    					
    					// A video path is remembered only for a successful StreamingTaskDone event
    					// with a non-empty path. Example: type 0, value 0, "/x/u1_a.mp4" adds the
    					// path; value -8 or an empty path adds nothing.
    					if (eventValue == kEventTaskDoneResult_Success && eventType == kEventType_StreamingTaskDone && !TextUtils.isEmpty(videoFile)) {
    						StreamServiceHandler.instance().mTimestampVideoFilesSet.add(videoFile); //Remember the processed media files.
    					}
    					
    					updateStreamingEvent(eventType, streamingTask, eventValue, eventDesc, videoFile);
    				}
    				
    				// Each poll schedules the next, making a chain that ends once the flag is
    				// false.
    				if (mRepeatPollingEvent) {
    					sendEmptyMessageDelayed(POLL_EVENT_MESSAGE, POLL_STREAMING_EVENT_DELAY_MILLIS);
    				}
    			}
    			break;
    		case INIT_STREAMING_MESSAGE: 
    			{
    				final String[] params = (String[]) msg.obj;
    				// The array order is fixed by initStreamingLibrary: document directory first,
    				// then user agent.
    				InitStreamingLibrary(params[0], params[1]);
    				// Polling starts here. A second INIT without TERMINATE in between starts a
    				// second, independent poll chain.
    				mRepeatPollingEvent = true;
    				sendEmptyMessageDelayed(POLL_EVENT_MESSAGE, POLL_STREAMING_EVENT_DELAY_MILLIS);
    			}
    			break;
    		case TERMINATE_STREAMING_MESSAGE:
    			// The flag is cleared first. A POLL message already queued still runs once, but it
    			// does not schedule another.
    			mRepeatPollingEvent = false;
    			TerminateStreamingLibrary();
    			break;
    		case NEW_TASK_MESSAGE:
    			{
    				final StreamingMessageBody msgBody = (StreamingMessageBody) msg.obj;
    				
    				// onSuccess receives the boxed handle whatever value the library returns, and
    				// onFailure is not used. The caller must check the handle itself.
    				Integer streamingTask = NewLiveStreamingTask(msgBody.sArg1, msgBody.sArg2, msgBody.sArg3);
    				invokeSuccessCallback(msgBody.callback, streamingTask);
    			}
    			break;
			case NEW_TASK_MESSAGE_SMALLVIDEO:{
				final StreamingMessageBody msgBody = (StreamingMessageBody) msg.obj;
				
				// Same contract as NEW_TASK_MESSAGE, using the small-video native.
				Integer streamingTask = NewSmallVideoLiveStreamingTask(msgBody.sArg1, msgBody.sArg2, msgBody.sArg3);
				invokeSuccessCallback(msgBody.callback, streamingTask);
			}
			 
				break;
			case NEW_TASK_MESSAGE_AUDIO:{
				final StreamingMessageBody msgBody = (StreamingMessageBody) msg.obj;
				// Audio-only variant: sArg1 is the UUID, sArg2 the audio file, and the handle goes
				// to onSuccess.
				Integer streamingTask = NewAudioLiveStreamingTask(msgBody.sArg1, msgBody.sArg2);
				invokeSuccessCallback(msgBody.callback, streamingTask);
			}
				
			break;
    		case START_LIVE_TASK_MESSAGE:
    			{
    				final StreamingMessageBody msgBody = (StreamingMessageBody) msg.obj;
    				
    				// arg1 is the handle and arg2 the frame rate. The boolean result is not
    				// reported because this request carries no callback, so observer events are
    				// the only feedback.
    				StartLiveStreamingTask(msg.arg1, msgBody.sArg1, msgBody.sArg2, msg.arg2, msgBody.sArg3, msgBody.sArg4);
    			}
    			break;
    			
    		case START_LIVE_TASK_MESSAGE_SMALLVIDEO:
			{
				final StreamingMessageBody msgBody = (StreamingMessageBody) msg.obj;
				// Unlike the plain live start, the result is reported: onSuccess with null, or
				// onFailure.
				boolean succ = StartSmallVideoLiveStreamingTask(msg.arg1, msgBody.sArg1, msgBody.sArg2, msg.arg2, msgBody.sArg3, msgBody.sArg4);
				if (succ)
				{
					invokeSuccessCallback(msgBody.callback, null);
				} 
				else
				{
					invokeFailureCallback(msgBody.callback);
				}
			}
			break;
				
			case START_LIVE_TASK_MESSAGE_AUDIO:
			{

				final StreamingMessageBody msgBody = (StreamingMessageBody) msg.obj;
				// Audio variant with no frame rate: sArg1 is the URL, sArg2 the token and sArg3
				// the audio file.
				boolean succ = StartAudioLiveStreamingTask(msg.arg1, msgBody.sArg1, msgBody.sArg2,msgBody.sArg3);
				
				if (succ)
				{
					invokeSuccessCallback(msgBody.callback, null);
				} 
				else
				{
					invokeFailureCallback(msgBody.callback);
				}
				
			}
			break;
				
    			
    		case START_FILE_STREAMING_TASK:
    			{
    				final StreamingMessageBody msgBody = (StreamingMessageBody) msg.obj;
    				
    				// As with the live start, the boolean result is not reported and there is no
    				// callback.
    				StartFileStreamingTask(msg.arg1, msgBody.sArg1, msgBody.sArg2, msg.arg2, msgBody.sArg3, msgBody.sArg4);
    			}
    			break;
    			
			case START_FILE_STREAMING_TASK_SMALLVIDEO: {
				final StreamingMessageBody msgBody = (StreamingMessageBody) msg.obj;
				// Small-video file upload; the result is not reported.
				StartSmallVideoFileStreamingTask(msg.arg1, msgBody.sArg1, msgBody.sArg2, msg.arg2, msgBody.sArg3,
						msgBody.sArg4);
				break;
			}
			case START_FILE_STREAMING_TASK_AUDIO: {
				final StreamingMessageBody msgBody = (StreamingMessageBody) msg.obj;
				// Audio file upload; the result is not reported.
				StartAudioFileStreamingTask(msg.arg1, msgBody.sArg1, msgBody.sArg2,
						msgBody.sArg3);
				break;
			}
    		case REMOVE_FILE_STREAMING_TASK:
    			// Removes by handle; the UUID variant below finds the handle first.
    			RemoveFileStreamingTask(msg.arg1);
    			break;
    		
    		case STOP_SIGNAL_MESSAGE:
    			SendRecorderStoppedSignal(msg.arg1);
    			break;
    		
    		case LOAD_STREAMING_TASK_MESSAGE:
    			{
    				// The ID is stored before loading, so every later cleanup filters on this
    				// user's files.
    				mUserID = (String) msg.obj;
    				LoadStreamingTasksFromDisk(mUserID);
    			}
    			break;
    			
    		case STOP_FILE_STREAMING_TASK:
    			StopFileStreamingTask(msg.arg1);
    			break;
    		
    		case READ_STREAMING_TASK_INFO:
    			{
    				final StreamingMessageBody msgBody = (StreamingMessageBody) msg.obj;
    				
    				final StreamingTaskInfo taskInfo = new StreamingTaskInfo();
    				// The handle is copied from the request argument into the info before the
    				// result is delivered.
    				if (ReadStreamingTaskInfo(msg.arg1, taskInfo)) {
    					taskInfo.setStreamingTask(msg.arg1);
    					invokeSuccessCallback(msgBody.callback, taskInfo);
    				} else {
    					invokeFailureCallback(msgBody.callback);
    				}
    			}
    			break;
    			
    		case READ_ALL_STREAMING_TASKS:
    			{
    				final ArrayList<StreamingTaskInfo> taskList = new ArrayList<StreamingTaskInfo>();
    				
    				// Tasks with handle 0 or an unreadable info are skipped, so the list may be
    				// shorter than ntasks.
    				final int ntasks = GetFileStreamingTasksNum();
    				for (int i = 0; i < ntasks; i++) {
    					int streamingTask = GetNthFileStreamingTask(i);
    					if (streamingTask != 0) {
    						StreamingTaskInfo taskInfo = new StreamingTaskInfo();
    						if (ReadStreamingTaskInfo(streamingTask, taskInfo)) {
    							taskInfo.setStreamingTask(streamingTask);
    							taskList.add(taskInfo);
    						}
    					}
    				}
    				
    				final StreamingMessageBody msgBody = (StreamingMessageBody) msg.obj;
    				invokeSuccessCallback(msgBody.callback, taskList);
    			}
    			break;
    			
    		case STOP_ALL_TASKS_MESSAGE:
    			StopAllStreamingTasks();
    			break;
				
			case REMOVE_FILE_STREAMING_TASK_WITH_UUID: {
				// The uuid must be non-null because equals is called on it. A linear scan removes
				// only the first task with that UUID; an unknown UUID does nothing, and there is
				// no callback.
				final String uuid = (String) msg.obj;
				final int ntasks = GetFileStreamingTasksNum();
				for (int i = 0; i < ntasks; i++) {
					int streamingTask = GetNthFileStreamingTask(i);
					if (streamingTask != 0) {
						StreamingTaskInfo taskInfo = new StreamingTaskInfo();
						if (ReadStreamingTaskInfo(streamingTask, taskInfo)) {
							if (uuid.equals(taskInfo.mUuid)) {
								RemoveFileStreamingTask(streamingTask);
								break;
							}
						}
					}
				}
			}
			break;
			case ADD_COMBINING_FILES_MESSAGE: {
				// Created here on first use, on the service thread.
				if (mCombinedMediaFilesSet == null) {
					mCombinedMediaFilesSet = new HashSet<String>();
				}
				
				final StreamingMessageBody msgBody = (StreamingMessageBody) msg.obj;
				// sArg1 is the video path and sArg2 the audio path. A later cleanup skips both
				// until they are removed again.
				mCombinedMediaFilesSet.add(msgBody.sArg1);
				mCombinedMediaFilesSet.add(msgBody.sArg2);
			}
			break;
			case REMOVE_COMBINING_FILES_MESSAGE:
				// Before any add the set is null, so the message does nothing.
				if (mCombinedMediaFilesSet != null) {
					final StreamingMessageBody msgBody = (StreamingMessageBody) msg.obj;
					mCombinedMediaFilesSet.remove(msgBody.sArg1);
					mCombinedMediaFilesSet.remove(msgBody.sArg2);
				}
    		}
    	}
    }
    
    /**
     * Generic argument carrier; each message type fixes what its slots mean. For task creation the
     * slots are UUID, video and audio. For starts they are URL, token, video and audio. For
     * combining they are video and audio.
     */
    private class StreamingMessageBody {
    	public StreamingCallback callback;
    	public String sArg1;
    	public String sArg2;
    	public String sArg3;
    	public String sArg4;
    }
    
    /**
     * Synchronized so that concurrent first calls create just one instance and one service thread.
     */
    public static synchronized StreamServiceHandler instance() {
    	if (sHandler == null) {
    		sHandler = new StreamServiceHandler();
    	}
    	return sHandler;
    }
    
    private StreamServiceHandler() {
    	// The thread must be started before getLooper, which returns null for a thread that is not
    	// alive and otherwise waits until the looper exists.
    	final HandlerThread ht = new HandlerThread(STREAMING_SERVICE);
    	ht.start();
    	mServiceHandler = new ServiceHandler(ht.getLooper());
    }
    
    /**
     * A new element object is enough for detach, because matching compares the activity and
     * observer fields, not the element.
     */
    private void observerRequest(int requestMsg, Activity activity, StreamingObserver observer) {
		final ObserverElement o = new ObserverElement();
    	o.activity = activity;
    	o.observer = observer;
    	
    	final Message msg = new Message();
    	msg.what = requestMsg;
    	msg.obj = o;
    	
    	mServiceHandler.sendMessage(msg);
	}
    
    /**
     * Because requests run in order, a cleanup sent after this call already sees both files
     * protected.
     */
    public void addCombiningMediaFiles(String videoFile, String audioFile) {
		final Message msg = new Message();
		msg.what = ADD_COMBINING_FILES_MESSAGE;
		
		final StreamingMessageBody msgBody = new StreamingMessageBody();
		msgBody.sArg1 = videoFile;
		msgBody.sArg2 = audioFile;
		msg.obj = msgBody;
		mServiceHandler.sendMessage(msg);
	}
    
    public void removeCombiningMediaFiles(String videoFile, String audioFile) {
		final Message msg = new Message();
		msg.what = REMOVE_COMBINING_FILES_MESSAGE;
		
		final StreamingMessageBody msgBody = new StreamingMessageBody();
		msgBody.sArg1 = videoFile;
		msgBody.sArg2 = audioFile;
		msg.obj = msgBody;
		mServiceHandler.sendMessage(msg);
	}
    
    /**
     * Asynchronous: the deletion happens later on the service thread.
     */
    public void removeUnusedMediaFiles(Activity activity) {
    	Message msg = new Message();
    	msg.what = REMOVE_UNUSED_FILES_MESSAGE;
    	msg.obj = activity;
    	mServiceHandler.sendMessage(msg);
    }
    
    /**
     * The observer receives events only after this message has been handled and only while polling
     * is active.
     */
    public void attachStremaingObserver(Activity activity, StreamingObserver observer) {
    	observerRequest(ATTACH_OBSERVER_MESSAGE, activity, observer);
    }
    
    public void detachStreamingObserver(Activity activity, StreamingObserver observer) {
    	observerRequest(DETACH_OBSERVER_MESSAGE, activity, observer);
    }
    
    /**
     * Polling of library events begins once this message is handled.
     */
    public void initStreamingLibrary(String documentDirectory, String defaultUserAgent) {
    	Message msg = new Message();
    	msg.what = INIT_STREAMING_MESSAGE;
    	msg.obj  = new String[]{documentDirectory, defaultUserAgent};
    	mServiceHandler.sendMessage(msg);
    }
    
    /**
     * Stops rescheduling polls and shuts the library down, in that order.
     */
    public void terminateStreamingLibrary() {
    	mServiceHandler.sendEmptyMessage(TERMINATE_STREAMING_MESSAGE);
    }
    
    /**
     * Also sets the user ID that later cleanups use to pick which files they may delete.
     */
    public void loadStreamingTasksFromDisk(String uid) {
    	Message msg = new Message();
    	msg.what = LOAD_STREAMING_TASK_MESSAGE;
    	msg.obj  = uid;
    	mServiceHandler.sendMessage(msg);
    }
    
    public void stopAllStreamingTasks() {
    	mServiceHandler.sendEmptyMessage(STOP_ALL_TASKS_MESSAGE);
    }
    
    public void sendRecorderStoppedSignal(int streamingTask) {
    	Message msg = new Message();
    	msg.what = STOP_SIGNAL_MESSAGE;
    	msg.arg1 = streamingTask;
    	mServiceHandler.sendMessage(msg);
    }
    
    /**
     * The callback gets the Integer task handle through onSuccess.
     */
    public void newLiveStreamingTask(String uuid, String videoMediaFile, String audioMediaFile, StreamingCallback callback) {
    	Message msg = new Message();
    	msg.what = NEW_TASK_MESSAGE;
    	
    	StreamingMessageBody msgBody = new StreamingMessageBody();
    	msgBody.sArg1 = uuid;
    	msgBody.sArg2 = videoMediaFile;
    	msgBody.sArg3 = audioMediaFile;
    	msgBody.callback = callback;
    	
    	msg.obj = msgBody;
    	mServiceHandler.sendMessage(msg);
    }
    
    /**
     * No callback: the start result is not reported, so progress and failure show up only as
     * observer events.
     */
    public void startLiveStreamingTask(int streamingTask, String publishUrl, String accessToken, int videoFrameRate, String videoFile, String audioFile) {
    	Message msg = new Message();
    	msg.what = START_LIVE_TASK_MESSAGE;
    	msg.arg1 = streamingTask;
    	msg.arg2 = videoFrameRate;
    	
    	StreamingMessageBody msgBody = new StreamingMessageBody();
    	msgBody.sArg1 = publishUrl;
    	msgBody.sArg2 = accessToken;
    	msgBody.sArg3 = videoFile;
    	msgBody.sArg4 = audioFile;
    	
    	msg.obj = msgBody;
    	mServiceHandler.sendMessage(msg);
    }
    
    public void startFileStreamingTask(int streamingTask, String publishUrl, String accessToken,int videoFrameRate, String videoFile, String audioFile) {
    	Message msg = new Message();
    	msg.what = START_FILE_STREAMING_TASK;
    	msg.arg1 = streamingTask;
    	msg.arg2 = videoFrameRate;
    	
    	StreamingMessageBody msgBody = new StreamingMessageBody();
    	msgBody.sArg1 = publishUrl;
    	msgBody.sArg2 = accessToken;
    	msgBody.sArg3 = videoFile;
    	msgBody.sArg4 = audioFile;
    	
    	msg.obj = msgBody;
    	mServiceHandler.sendMessage(msg);
    }
    
    public void newLiveStreamingTaskSmallVideo(String uuid, String videoMediaFile, String audioMediaFile, StreamingCallback callback){
    	Message msg = new Message();
    	msg.what = NEW_TASK_MESSAGE_SMALLVIDEO;
    	
    	StreamingMessageBody msgBody = new StreamingMessageBody();
    	msgBody.sArg1 = uuid;
    	msgBody.sArg2 = videoMediaFile;
    	msgBody.sArg3 = audioMediaFile;
    	msgBody.callback = callback;
    	
    	msg.obj = msgBody;
    	mServiceHandler.sendMessage(msg);
    }
    
    public void newLiveStreamingTaskAudio(String uuid,String audioMediaFile,StreamingCallback callback)
    {
    	Message msg = new Message();
    	msg.what = NEW_TASK_MESSAGE_AUDIO;
    	
    	StreamingMessageBody msgBody = new StreamingMessageBody();
    	msgBody.sArg1 = uuid;
    	msgBody.sArg2 = audioMediaFile;
    	msgBody.callback = callback;
    	msg.obj = msgBody;
    	mServiceHandler.sendMessage(msg);
    }
    
    /**
     * Like startLiveStreamingTask, but the callback reports whether the native start succeeded.
     */
    public void startLiveStreamingTaskSmallVideo(int streamingTask, String publishUrl, String accessToken,int videoFrameRate, String videoFile, String audioFile,StreamingCallback callback)
    {
    	Message msg = new Message();
    	msg.what = START_LIVE_TASK_MESSAGE_SMALLVIDEO;
    	msg.arg1 = streamingTask;
    	msg.arg2 = videoFrameRate;
    	
    	StreamingMessageBody msgBody = new StreamingMessageBody();
    	msgBody.sArg1 = publishUrl;
    	msgBody.sArg2 = accessToken;
    	msgBody.sArg3 = videoFile;
    	msgBody.sArg4 = audioFile;
    	msgBody.callback = callback;
    	msg.obj = msgBody;
    	mServiceHandler.sendMessage(msg);
    }
    
    /**
     * The callback reports success or failure of the audio-only start.
     */
    public void startLiveStreamingTaskAudio(int streamingTask, String publishUrl, String accessToken,String audioFile, StreamingCallback callback){
    	Message msg = new Message();
    	msg.what = START_LIVE_TASK_MESSAGE_AUDIO;
    	msg.arg1 = streamingTask;
    	
    	StreamingMessageBody msgBody = new StreamingMessageBody();
    	msgBody.sArg1 = publishUrl;
    	msgBody.sArg2 = accessToken;
    	msgBody.sArg3 = audioFile;
    	msgBody.callback = callback;
    	
    	msg.obj = msgBody;
    	mServiceHandler.sendMessage(msg);
    }
    
    /**
     * Audio-only file upload with no callback; the result is not reported.
     */
    public void startFileStreamingTaskAudio(int streamingTask, String publishUrl, String accessToken,String audioFile) {
    	Message msg = new Message();
    	msg.what = START_FILE_STREAMING_TASK_AUDIO;
    	msg.arg1 = streamingTask;
    	

    	StreamingMessageBody msgBody = new StreamingMessageBody();
    	msgBody.sArg1 = publishUrl;
    	msgBody.sArg2 = accessToken;
    	msgBody.sArg3 = audioFile;

    	
    	msg.obj = msgBody;
    	mServiceHandler.sendMessage(msg);
    }
    
    
    public void startFileStreamingTaskSmallVideo(int streamingTask, String publishUrl, String accessToken,int videoFrameRate, String videoFile, String audioFile) {
    	Message msg = new Message();
    	msg.what = START_FILE_STREAMING_TASK_SMALLVIDEO;
    	msg.arg1 = streamingTask;
    	msg.arg2 = videoFrameRate;
    	
    	StreamingMessageBody msgBody = new StreamingMessageBody();
    	msgBody.sArg1 = publishUrl;
    	msgBody.sArg2 = accessToken;
    	msgBody.sArg3 = videoFile;
    	msgBody.sArg4 = audioFile;
    	
    	msg.obj = msgBody;
    	mServiceHandler.sendMessage(msg);
    }
    
    public void stopFileStreamingTask(int streamingTask) {
    	// arg2 is set to 0 and not read by the handler.
    	Message msg = Message.obtain(mServiceHandler, STOP_FILE_STREAMING_TASK, streamingTask, 0);
    	mServiceHandler.sendMessage(msg);
    }
    
    public final void removeFileStreamingTask(int streamingTask) {
    	Message msg = Message.obtain(mServiceHandler, REMOVE_FILE_STREAMING_TASK, streamingTask, 0);
    	mServiceHandler.sendMessage(msg);
    }
    
    public final void removeFileStreamingTask(String taskUuid) {
    	// The UUID travels in msg.obj and is matched on the service thread.
    	Message msg = Message.obtain(mServiceHandler, REMOVE_FILE_STREAMING_TASK_WITH_UUID, taskUuid);
    	mServiceHandler.sendMessage(msg);
    }
    
    /**
     * Runs synchronously on the calling thread, outside the message queue.
     */
    public M3U8Duration parseDuarationFromM3U8(String m3u8Content) {
    	return ParseDuarationFromM3U8(m3u8Content);
    }
    
    /**
     * Runs synchronously on the caller's thread. It returns the encoded per-sample durations of
     * the first track, or null when a needed box is missing or an IOException occurs. Either way
     * the path leaves mTimestampVideoFilesSet, which then lets cleanup delete the file.
     */
    public byte[] extractVideoSampleStamp(String videoFile) {
    	IsoFile isoFile = null;
    	try {
        	isoFile = new IsoFile(new File(videoFile));
			
		    MovieBox moov = isoFile.getMovieBox();
		    if (moov == null) {
		    	return null;
		    }
		    
		    List<TrackBox> videoTracks = moov.getBoxes(TrackBox.class);
		    if (videoTracks.size() == 0) {
		    	return null;
		    }
		    
		    MovieHeaderBox mvhd = moov.getMovieHeaderBox();
		    if (mvhd == null) {
		    	return null;
		    }
		    
		    // The first TrackBox in the movie box is used as the video track.
		    TrackBox videoTrack = videoTracks.get(0);
		    if (videoTrack == null) {
		    	return null;
		    }
		    
		    MediaBox mdia = videoTrack.getMediaBox();
		    if (mdia == null) {
		    	return null;
		    }
		    
		    MediaInformationBox minf = mdia.getMediaInformationBox();
		    if (minf == null) {
		    	return null;
		    }
		    
		    SampleTableBox stbl = minf.getSampleTableBox();
		    if (stbl == null) {
		    	return null;
		    }
		    
		    // Sample durations in milliseconds: one byte when short, otherwise two bytes with the high byte flagged.
		    ByteArrayBuffer buffer = new ByteArrayBuffer(8 * 1024);
		    // Media timescale in ticks per second; a delta divided by it gives seconds.
		    double deltaScale = mdia.getMediaHeaderBox().getTimescale();
		    List<TimeToSampleBox.Entry> timeToSampleEntryList = stbl.getTimeToSampleBox().getEntries();
		    for (int i = 0; i < timeToSampleEntryList.size(); i++) {
		    	// Each time-to-sample entry is a run length, so it emits count identical values.
		    	// Example: count 3, delta 3000 at timescale 90000 gives 33, 33, 33.
		    	for (int j = 0; j < timeToSampleEntryList.get(i).getCount(); j++) {
		    		// The int cast truncates: 3000 / 90000 * 1000 = 33.33 becomes 33.
		    		int timeStamp = (int) ((timeToSampleEntryList.get(i).getDelta() / deltaScale) * 1000);
		    		// ByteArrayBuffer.append(int) stores one byte, so a value below 0xc0 fits in a
		    		// single byte. Example: 33 becomes 0x21.
		    		if (timeStamp < kTimestampEncodeValue) {
		    			buffer.append(timeStamp);
		    		} else {
		    			// Example: 200 ms gives a high byte of (200 >> 8) | 0xc0 = 0xc0 and a low
		    			// byte of 0xc8. This form carries 14 value bits beside the two flag bits.
		    			buffer.append(((timeStamp >> 8) & 0xff) | kTimestampEncodeValue);
		    			buffer.append(timeStamp & 0xff);
		    		}
		    	}
		    }
		    
		    // The length equals the sample count plus one byte for each duration of 192 ms or
		    // more.
		    return buffer.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (isoFile != null) {
					isoFile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// This runs on every exit path, including the early null returns and the IOException
			// path.
			mTimestampVideoFilesSet.remove(videoFile);
		}
    	
    	// Reached only after an IOException has been caught and printed.
    	return null;
    }
    
}
