/*
 * Holds one upload task tracked by UploadMediaMonitor: the task number it is matched by, a
 * media-type code, the task info it was read from, and a preparing flag that can be changed later.
 */
package com.elromex.live255.service;

import com.elromex.libbridge.StreamServiceHandler;

public class UploadItem {
    /**
     * Codes compared against CacheStore.lookupMediaType results; the monitor keeps only codes that
     * fit its media source, and broadcast codes are 0–1 and chat codes 2–4.
     */
    public static final int kMediaType_Unknown = -1;
    public static final int kMediaType_Broadcast_Big_Video = 0;
    public static final int kMediaType_Broadcast_Audio = 1;
    public static final int kMediaType_Chat_Big_Video = 2;
    public static final int kMediaType_Chat_Small_Video = 3;
    public static final int kMediaType_Chat_Audio = 4;

    /**
     * Starts false; the constructor leaves it alone, so it changes only through setIsPreparing.
     */
    private boolean mIsPreparing = false;

    private int mStreamingTask = -1;
    private int mMediaType = kMediaType_Unknown;
    private StreamServiceHandler.StreamingTaskInfo mStreamingTaskInfo = null;

    public UploadItem(int streamingTask, int mediaType, StreamServiceHandler.StreamingTaskInfo streamingTaskInfo) {
        mStreamingTask = streamingTask;
        mMediaType = mediaType;
        mStreamingTaskInfo = streamingTaskInfo;
    }

    public int getStreamingTask() {
        return mStreamingTask;
    }

    public int getMediaType() {
        return mMediaType;
    }

    public StreamServiceHandler.StreamingTaskInfo getStreamingTaskInfo() {
        return mStreamingTaskInfo;
    }

    public boolean getIsPreparing() {
        return mIsPreparing;
    }

    public void setIsPreparing(boolean isPreparing) {
        mIsPreparing = isPreparing;
    }

}
