/*
 * Keeps a live list of upload tasks whose media type fits one media source and whose publish data
 * passes a publish-id check. start clears the list, registers this object as a streaming observer
 * and reads every task once. After that, task events keep the list current: added or progressing
 * tasks are looked up and appended, and finished or removed tasks are dropped. Each change reports
 * the new list size to the listener. stop unregisters the observer and drops the listener.
 */
package com.elromex.live255.service;

import android.app.Activity;
import android.util.Log;

import com.elromex.libbridge.CacheStore;
import com.elromex.libbridge.StreamServiceHandler;
import com.elromex.live255.PLTAppConstants;

import java.util.ArrayList;
import java.util.List;

public class UploadMediaMonitor implements StreamServiceHandler.StreamingObserver {
    private static final String TAG = UploadMediaMonitor.class.getSimpleName();

    /**
     * Receives only the new size of the list, never which item changed.
     */
    public interface UploadMediaMonitorListener {
        void uploadItemCountChanged(int itemCount);
    }

    private Activity mActivity;
    private PLTAppConstants.MediaSource mMediaSource;
    /**
     * Holds at most one item per task number on the event path, which checks findUploadItem before
     * adding; start clears it before the full reload.
     */
    private ArrayList<UploadItem> mUploadDataItems = new ArrayList<UploadItem>();

    UploadMediaMonitorListener mListener;

    public UploadMediaMonitor(Activity activity, PLTAppConstants.MediaSource mediaSource) {
        mActivity = activity;
        mMediaSource = mediaSource;
    }

    public int uploadItemCount() {
        return mUploadDataItems.size();
    }

    public void start(UploadMediaMonitorListener listener) {
        mUploadDataItems.clear();
        mListener = listener;
        // The observer is attached before the full read is requested, so task events can already
        // add items while that read is still pending.
        StreamServiceHandler.instance().attachStremaingObserver(mActivity, this);
        loadUploadItems(mListener);
    }

    /**
     * The list is kept, so uploadItemCount returns the last size until the next start; dropping
     * mListener stops all later count reports.
     */
    public void stop() {
        mListener = null;
        StreamServiceHandler.instance().detachStreamingObserver(mActivity, this);
    }

    /**
     * Reports to the listener passed in, not to mListener, and does so once, after every task has
     * been filtered.
     */
    private void loadUploadItems(final UploadMediaMonitorListener listener) {
        StreamServiceHandler.instance().readAllStreamingTasks(new StreamServiceHandler.StreamingCallback(mActivity) {
            @Override
            public void onSuccess(Object data) {
                List<StreamServiceHandler.StreamingTaskInfo> tasks = (List<StreamServiceHandler.StreamingTaskInfo>)data;
                for (StreamServiceHandler.StreamingTaskInfo taskInfo : tasks) {
                    int mediaType = CacheStore.lookupMediaType(taskInfo.getUuid());
                    if (!isExpectedMediaType(mediaType)) {
                        continue;
                    }

                    CacheStore.PublishData publishData = new CacheStore.PublishData();
                    if (CacheStore.getMediaPublishData(taskInfo.getUuid(), publishData)) {
                        int publishId = publishData.getPublishId();
                        // A positive publish id keeps the task. A publish id of 0 keeps it only
                        // for broadcast big video (type 0), so id 0 with chat audio (type 4) is
                        // skipped. A negative id is always skipped.
                        if (publishId <= 0 && !(publishId == 0 && mediaType == UploadItem.kMediaType_Broadcast_Big_Video)) {
                            continue;
                        }
                    } else {
                        // Tasks with no stored publish data are never tracked.
                        continue;
                    }

                    UploadItem uploadItem = new UploadItem(taskInfo.getStreamingTask(), mediaType, taskInfo);
                    mUploadDataItems.add(uploadItem);
                }

                // The count is reported even when no task passed the filters, so the listener sees
                // 0.
                if (listener != null) {
                    listener.uploadItemCountChanged(mUploadDataItems.size());
                }
            }

            @Override
            public void onFailure() {
                // On failure the list stays as start left it, empty unless events added items, and
                // the listener is not called.
                Log.d(TAG, "loadUploadItems: read streaming task failed");
            }
        });
    }

    /**
     * Broadcast accepts types 0 and 1, and Chat accepts 2, 3 and 4. All accepts any code except
     * -1, including codes outside 0–4. Any other source accepts nothing.
     */
    private boolean isExpectedMediaType(int mediaType) {
        boolean isExpectedMediaType = false;
        switch (mMediaSource) {
        case kMediaSource_All:
            isExpectedMediaType = (mediaType != UploadItem.kMediaType_Unknown);
            break;
        case kMediaSource_Broadcast:
            switch (mediaType) {
            case UploadItem.kMediaType_Broadcast_Big_Video:
            case UploadItem.kMediaType_Broadcast_Audio:
                isExpectedMediaType = true;
                break;
            default:
                break;
            }
            break;
        case kMediaSource_Chat:
            switch (mediaType) {
            case UploadItem.kMediaType_Chat_Big_Video:
            case UploadItem.kMediaType_Chat_Small_Video:
            case UploadItem.kMediaType_Chat_Audio:
                isExpectedMediaType = true;
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
        return isExpectedMediaType;
    }

    /**
     * Linear search that returns the first item with this task number, or null if none matches.
     */
    private UploadItem findUploadItem(final int streamingTask) {
        UploadItem uploadItem = null;
        for (UploadItem item : mUploadDataItems) {
            if (item.getStreamingTask() == streamingTask) {
                uploadItem = item;
                break;
            }
        }
        return uploadItem;
    }

    /**
     * Called for every streaming event; only done, removed, transferred-bytes and added events
     * change the list.
     */
    @Override
    public void streamingEventUpdate(int event, final int streamingTask, int eventValue, String eventDesc, Object eventInfo) {
        switch (event) {
        // A done event ends a task only when it succeeded; a removed event always ends it.
        case StreamServiceHandler.kEventType_StreamingTaskDone:
            if (eventValue == StreamServiceHandler.kEventTaskDoneResult_Success) {
                streamingTaskFinished(streamingTask);
            }
            break;
        case StreamServiceHandler.kEventType_StreamingTaskRemoved:
            streamingTaskFinished(streamingTask);
            break;
        // Progress events also land here, so a task missing from the list is picked up the first
        // time it reports transferred bytes.
        case StreamServiceHandler.kEventType_TransferredBytes:
        case StreamServiceHandler.kEventType_StreamingTaskAdded:
            // Start tracking a task that is not yet known to this monitor
            if (findUploadItem(streamingTask) == null) {
                // The lookup is asynchronous, so the task is checked again before it is added.
                StreamServiceHandler.instance().readStreamingTaskInfo(streamingTask, new StreamServiceHandler.StreamingCallback(mActivity) {
                    @Override
                    public void onSuccess(Object result) {
                        StreamServiceHandler.StreamingTaskInfo taskInfo = (StreamServiceHandler.StreamingTaskInfo)result;
                        int mediaType = CacheStore.lookupMediaType(taskInfo.getUuid());
                        if (!isExpectedMediaType(mediaType)) {
                            return;
                        }

                        CacheStore.PublishData publishData = new CacheStore.PublishData();
                        if (CacheStore.getMediaPublishData(taskInfo.getUuid(), publishData)) {
                            int publishId = publishData.getPublishId();
                            // Same publish-id rule as the full load, so both paths admit the same
                            // tasks.
                            if (publishId <= 0 && !(publishId == 0 && mediaType == UploadItem.kMediaType_Broadcast_Big_Video)) {
                                return;
                            }
                        } else {
                            return;
                        }

                        if (findUploadItem(streamingTask) != null) {
                            return;
                        }

                        UploadItem uploadItem = new UploadItem(streamingTask, mediaType, taskInfo);
                        mUploadDataItems.add(uploadItem);
                        // Uses the current mListener, so if stop ran during the lookup the item is
                        // still added but no count is reported.
                        if (mListener != null) {
                            mListener.uploadItemCountChanged(mUploadDataItems.size());
                        }
                    }

                    @Override
                    public void onFailure() {
                        Log.d(TAG, "read streaming task info failed");
                    }
                });
            }
            break;
        default:
            break;
        }
    }

    /**
     * Does nothing for a task that is not tracked, so media-file cleanup runs only after a tracked
     * task ends.
     */
    private void streamingTaskFinished(final int streamingTask) {
        UploadItem uploadItem = findUploadItem(streamingTask);
        if (uploadItem != null) {
            mUploadDataItems.remove(uploadItem);
            if (mListener != null) {
                mListener.uploadItemCountChanged(mUploadDataItems.size());
            }
            // Cleanup is requested after the listener has already seen the reduced count.
            StreamServiceHandler.instance().removeUnusedMediaFiles(mActivity);
        }
    }

}
