/*
 * Lists recorded media whose streaming upload may still be pending, and lets the user start, stop,
 * play or delete each item. startMonitorStreamingEvent fills mUploadItemList from the stream
 * service's stored tasks, keeping only the media types allowed by mMediaSource, and registers the
 * adapter as an observer; streamingEventUpdate then changes item state and refreshes the list.
 * Tapping an item's status area either publishes the item first, when it has no publish url yet,
 * or resumes streaming to its existing url. While a start or stop is pending, the item's preparing
 * flag shows a spinner, and recoverStatusViewStatus clears it. stopMonitorStreamingEvent must be
 * called to unregister the observer.
 */
package com.elromex.live255.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elromex.libbridge.CacheStore;
import com.elromex.libbridge.StreamServiceHandler;
import com.elromex.libbridge.StreamServiceHandler.StreamingCallback;
import com.elromex.libbridge.StreamServiceHandler.StreamingObserver;
import com.elromex.libbridge.StreamServiceHandler.StreamingTaskInfo;
import com.elromex.live255.PLTAppConstants.MediaSource;
import com.elromex.live255.R;
import com.elromex.live255.activity.FullScreenVideoPlayerActivity;
import com.elromex.live255.api.BroadcastAPIClient;
import com.elromex.live255.api.MessageAPIClient;
import com.elromex.live255.api.ResponseHandler;
import com.elromex.live255.model.PLTMessage;
import com.elromex.live255.preference.UserPreference;
import com.elromex.live255.recorder.Recorder;
import com.elromex.live255.service.AppContext;
import com.elromex.live255.service.UploadItem;
import com.elromex.live255.utils.Json;
import com.elromex.live255.utils.MediaFileCombiner;
import com.elromex.live255.utils.UIUtilities;
import com.elromex.live255.widget.LoadingSpinner;
import com.elromex.live255.widget.UploadAudioPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Each row is bound from one UploadItem. Media sizes and upload percentages are not cached: every
 * bind reads them again from the item's files and its StreamingTaskInfo.
 */
public class UploadListViewAdapter extends BaseAdapter implements StreamingObserver{
    private static final String TAG = UploadListViewAdapter.class.getSimpleName();
    /**
     * This list is the adapter's only data source. The main thread changes it through loading,
     * streaming events and deletes. Positions passed to getView and getItem are indexes into this
     * list.
     */
    private ArrayList<UploadItem> mUploadItemList;
    private Activity mActivity;
    /**
     * When true, rows show a delete button in place of the upload status controls, and long-press
     * deletion is turned off.
     */
    private boolean mIsEditing;
    /**
     * Fixed at construction. It decides which media types loadUploadItems keeps and which publish
     * path startUpload takes.
     */
    private MediaSource mMediaSource;

    public UploadListViewAdapter(Activity activity, MediaSource mediaSrc) {
        mActivity = activity;
        mMediaSource = mediaSrc;
        mUploadItemList = new ArrayList<UploadItem>();
    }

    /**
     * The list is cleared first because loadUploadItems only appends. Calling this twice without
     * the clear would list every task twice. The observer is attached after the load request is
     * issued, so events for tasks not yet in the list are dropped by findUploadItem.
     */
    public void startMonitorStreamingEvent() {
        mUploadItemList.clear();
        loadUploadItems();
        StreamServiceHandler.instance().attachStremaingObserver(mActivity, this);
    }

    public MediaSource getMediaSourceType() {return mMediaSource;}

    /**
     * Should be paired with every startMonitorStreamingEvent call, so that the handler stops
     * calling back into this adapter and its activity.
     */
    public void stopMonitorStreamingEvent() {
        StreamServiceHandler.instance().detachStreamingObserver(mActivity, this);
    }

    @Override
    public int getCount() {
        return mUploadItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return mUploadItemList.get(position);
    }

    /**
     * The id is just the row index, so ids are not stable across removals.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0; // mUploadItemList have only one type
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so bindView must set every view's visibility and listener each time.
        // A recycled view may still hold state from edit mode or from a different item.
        if (null == convertView) {
            convertView = LayoutInflater.from(mActivity).inflate(
                    R.layout.un_upload_list_item, null);
        }
        bindView(convertView, position);
        return convertView;
    }

    private void bindView(View convertView, int position) {
        final UploadItem uploadItem = (UploadItem) getItem(position);
        // In edit mode the status overlay is hidden too, so its click listener cannot start or
        // stop uploads while the user is deleting rows.
        if (!mIsEditing) {
            convertView.findViewById(R.id.upload_mark_delete_item).setVisibility(View.GONE);
            convertView.findViewById(R.id.un_upload_item_status_container).setVisibility(View.VISIBLE);
            relayoutStatusViewByUploadItem(convertView, uploadItem);
        } else {
            convertView.findViewById(R.id.upload_mark_delete_item).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.un_upload_item_status_above_view).setVisibility(View.GONE);
            convertView.findViewById(R.id.un_upload_item_status_container).setVisibility(View.GONE);
            convertView.findViewById(R.id.upload_mark_delete_item).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeUploadItem(uploadItem);
                }
            });
        }
        ImageView typeImageView = (ImageView) convertView.findViewById(R.id.un_upload_item_type);
        // Audio items get a fixed placeholder. Any other type looks for a thumbnail next to the
        // video file. If that jpg is missing, the default image is used.
        if (isAudioMediaType(uploadItem.getMediaType())) {
            typeImageView.setImageResource(R.drawable.audio_broadcast_place_holder);
        } else {
            File imgFile = new File(getVideoThumbnailFile(uploadItem));
            if (imgFile.exists()) {
                typeImageView.setImageURI(Uri.fromFile(imgFile));
            } else {
                typeImageView.setImageResource(R.drawable.default_thumbnail);
            }
        }
        typeImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        TextView timeTextView = (TextView) convertView.findViewById(R.id.un_upload_item_create_time);
        timeTextView.setText(uploadItem.getStreamingTaskInfo().getRecordingTimeBegin());
        TextView haveUpload = (TextView) convertView.findViewById(R.id.un_upload_item_size);
        TextView haveUploadFloat = (TextView) convertView.findViewById(R.id.un_upload_item_have_upload_float);
        // The size shown is the total on-disk size of the item's media files, not the number of
        // bytes uploaded so far. Below 1 << 20 (1048576) bytes it is shown in K: 512000 bytes
        // gives "500.0K". At or above that it is shown in M: 3145728 gives "3.0M".
        long uploadBytes = computeUploadMediaSize(uploadItem);
        if (uploadBytes < (1 << 20)) {
            haveUpload.setText(String.format("%.1fK", uploadBytes/1024.0f));
        } else {
            haveUpload.setText(String.format("%.1fM", uploadBytes/(1024.f*1024)));
        }
        // For example, 262144 uploaded of 1048576 total gives 0.25, shown as "25.0%" with
        // secondary progress 25. computeUploadPercent is called twice, so the media files are
        // measured twice per bind.
        haveUploadFloat.setText(String.format("%.1f", computeUploadPercent(uploadItem)*100) + "%");
        ProgressBar progressBar = (ProgressBar)convertView.findViewById(R.id.un_upload_item_have_upload_display);
        progressBar.setSecondaryProgress((int)(computeUploadPercent(uploadItem)*100));
        // Both listeners are set on the whole row on every bind. Long press asks to delete the
        // item, and a plain click plays it.
        convertView.setOnLongClickListener(getOnLongClickListener(uploadItem));
        setComponentViewOnClickListener(convertView, uploadItem);
    }

    /**
     * Shows either the spinner, while a start or stop is pending, or a start/stop icon chosen by
     * the task's display state. The click listener captures the views of this particular bind. A
     * later rebind of the recycled row puts on a new listener that captures that bind's item.
     */
    private void relayoutStatusViewByUploadItem(View convertView, final UploadItem uploadItem) {
        final ImageView statusView = (ImageView)convertView.findViewById(R.id.un_upload_item_status);
        View statusAboveView = convertView.findViewById(R.id.un_upload_item_status_above_view);
        final LoadingSpinner spinner = (LoadingSpinner)convertView.findViewById(R.id.un_upload_item_loadingspinner);
        statusAboveView.setVisibility(View.VISIBLE);

        // The preparing flag lives on the UploadItem, not on the view. So a spinner set by a tap
        // survives recycling until recoverStatusViewStatus clears it.
        boolean isPreparing = uploadItem.getIsPreparing();
        if (isPreparing) {
            statusView.setVisibility(View.GONE);
            spinner.setVisibility(View.VISIBLE);
        } else {
            spinner.setVisibility(View.GONE);
            statusView.setVisibility(View.VISIBLE);
            // display state 2: uploading
            if (uploadItem.getStreamingTaskInfo().getDisplayState() == StreamingTaskInfo.kDisplayTaskState_Processing) {
                // Processing means the upload is running, so the icon offered is stop. Every other
                // display state, including Failure, offers start.
                statusView.setImageResource(R.drawable.upload_cell_stop);
            } else {
                statusView.setImageResource(R.drawable.upload_cell_start);
            }
        }
        statusAboveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read again at click time, so repeated taps while a request is
                // pending are ignored. It is set before start/stop is called, because those
                // methods may call recoverStatusViewStatus synchronously and clear it again.
                boolean isPreparing = uploadItem.getIsPreparing();
                if (!isPreparing) {
                    uploadItem.setIsPreparing(true);
                    statusView.setVisibility(View.GONE);
                    spinner.setVisibility(View.VISIBLE);
                    // The icon is swapped to the opposite action ahead of time. It stays hidden
                    // behind the spinner until the next rebind shows the state that start/stop
                    // actually set.
                    if (uploadItem.getStreamingTaskInfo().getDisplayState() == StreamingTaskInfo.kDisplayTaskState_Processing) {
                        statusView.setImageResource(R.drawable.upload_cell_start);
                        stopUpload(uploadItem);
                    } else {
                        statusView.setImageResource(R.drawable.upload_cell_stop);
                        startUpload(uploadItem);
                    }
                }
            }
        });
    }

    /**
     * A click plays the item as a preview, using playMedia's split between audio and video.
     */
    private void setComponentViewOnClickListener(View ConvertView, final UploadItem uploadItem) {
        View view = ConvertView;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playMedia(uploadItem);
            }
        });
    }

    private View.OnLongClickListener getOnLongClickListener(final UploadItem uploadItem) {
        View.OnLongClickListener listener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Does nothing in edit mode, where the row's delete button is used instead. The
                // listener still returns true, so the long press is always consumed and no click
                // follows it.
                if (!mIsEditing) {
                    Dialog  dlg = new AlertDialog.Builder(mActivity)
                            .setIconAttribute(android.R.attr.alertDialogIcon)
                            .setTitle(R.string.sure_to_delete_this_upload_item)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Deletion happens only on the positive button. Cancel passes
                                    // a null listener, which just dismisses the dialog.
                                    removeUploadItem(uploadItem);
                                }
                            })
                            .create();
                    dlg.show();
                }
                return true;
            }
        };
        return listener;
    }

    public boolean isEditing() {
        return  mIsEditing;
    }

    /**
     * Rebinding every row is what switches each row between its delete button and its status
     * controls.
     */
    public void setIsEditing(boolean isEditing) {
        mIsEditing = isEditing;
        notifyDataSetChanged();
    }

    /**
     * Asks the stream service for all stored tasks and appends the ones that pass the filters
     * below. Results arrive in the callback, so the list stays empty until onSuccess runs and
     * calls notifyDataSetChanged. On failure the list is left as it was and only a debug message
     * is logged.
     */
    private void loadUploadItems() {
        StreamServiceHandler.instance().readAllStreamingTasks(
                new StreamingCallback(mActivity) {
                    @Override
                    public void onSuccess(Object obj) {
                        List<StreamingTaskInfo> streamTaskList =
                                (List<StreamingTaskInfo>)obj;
                        for (StreamingTaskInfo taskInfo : streamTaskList) {
                            // The media type comes from CacheStore by task uuid, not from the task
                            // itself. A type that does not match mMediaSource drops the task from
                            // this list.
                            int mediaType = CacheStore.lookupMediaType(
                                    taskInfo.getUuid());
                            if (!isExpectedMediaType(mediaType)) {
                                continue;
                            }
                            CacheStore.PublishData publishData =
                                    new CacheStore.PublishData();

                            // Tasks without stored publish data are skipped entirely, because both
                            // the publish-id check and the later publish requests need it.
                            if (!CacheStore.getMediaPublishData(taskInfo.getUuid(),
                                    publishData))
                                continue;
                            // The condition below keeps positive ids and keeps id 0 only for
                            // broadcast big video. For example, id -1 with any type is skipped,
                            // and id 0 with chat audio is skipped. This matches
                            // publishBroadcastMediaItem, which publishes big video with id 0 and
                            // stores the returned pid afterwards.
                            int publishId = publishData.getPublishId();
                            // Skip items without a publish id, except media type 0 with publish id 0
                            if (publishId <= 0
                                && (publishId != 0 || mediaType != UploadItem.kMediaType_Broadcast_Big_Video)) continue;
                            UploadItem uploadItem = new UploadItem(
                                    taskInfo.getStreamingTask(), mediaType, taskInfo);
                            mUploadItemList.add(uploadItem);
                        }
                        // One refresh after the whole batch, rather than one per item.
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure() {
                        Log.d(TAG, "loadUploadItems: " +
                                "read streaming task failed");
                    }
        });
    }

    /**
     * These three video types are the ones computeUploadMediaSize and playMedia treat as video.
     * Any type that is in neither this set nor the audio set gets a size of 0 and does nothing on
     * click.
     */
    private boolean isVideoMediaType(int mediaType) {
        switch (mediaType) {
            case UploadItem.kMediaType_Broadcast_Big_Video:
            case UploadItem.kMediaType_Chat_Big_Video:
            case UploadItem.kMediaType_Chat_Small_Video:
                return true;
            default:
                return false;
        }
    }

    private boolean isAudioMediaType(int mediaType) {
        switch (mediaType) {
            case UploadItem.kMediaType_Broadcast_Audio:
            case UploadItem.kMediaType_Chat_Audio:
                return true;
            default:
                return false;
        }
    }

    /**
     * Maps the adapter's source to the media types it lists. kMediaSource_All accepts every type
     * except unknown. Broadcast accepts big video and audio. Chat accepts big video, small video
     * and audio.
     */
    private boolean isExpectedMediaType(int mediaType) {
        switch (mMediaSource) {
        case kMediaSource_All:
            return mediaType != UploadItem.kMediaType_Unknown;
        case kMediaSource_Broadcast: {
            switch (mediaType) {
                case UploadItem.kMediaType_Broadcast_Big_Video:
                case UploadItem.kMediaType_Broadcast_Audio:
                    return true;
                default:
                    return false;
            }
        }
        case kMediaSource_Chat: {
            switch (mediaType) {
                case UploadItem.kMediaType_Chat_Big_Video:
                case UploadItem.kMediaType_Chat_Small_Video:
                case UploadItem.kMediaType_Chat_Audio:
                    return true;
                default:
                    return false;
            }
        }
        } //switch
        // Reached only when mMediaSource matches none of the cases above, which rejects every
        // item.
        return false;
    }

    /**
     * Linear search that returns the first item whose task handle matches, or null. Events for
     * tasks not in this list, such as tasks filtered out by media source, resolve to null.
     */
    private UploadItem findUploadItem(int streamingTask) {
        for (UploadItem uploadItem : mUploadItemList) {
            if (uploadItem.getStreamingTask() == streamingTask) {
                return uploadItem;
            }
        }
        return null;
    }

    @Override
    public void streamingEventUpdate(int eventType, int streamingTask, int eventValue,
                                     String eventDesc, Object obj) {
        // Ignoring unknown tasks also means the list is not refreshed for events that belong to
        // another adapter's media source.
        UploadItem uploadItem = findUploadItem(streamingTask);
        if (null == uploadItem) {
            return;
        }
        // Only three event types change state. For any other event type the switch does nothing,
        // but the list is still refreshed below.
        switch (eventType) {
            // task state update
            case StreamServiceHandler.kEventType_StreamingTaskDone: {
                // A user stop returns the item to Idle without a message. Each listed failure
                // result sets Failure and shows its own toast. An unlisted result leaves the
                // display state unchanged.
                switch (eventValue) {
                    case StreamServiceHandler.kEventTaskDoneResult_UserStopped:
                        uploadItem.getStreamingTaskInfo().setDisplayState(StreamingTaskInfo.kDisplayTaskState_Idle);
                        break;
                    case StreamServiceHandler.kEventTaskDoneResult_HttpBufferOverflow:
                        uploadItem.getStreamingTaskInfo().setDisplayState(StreamingTaskInfo.kDisplayTaskState_Failure);
                        UIUtilities.showToast(mActivity,
                                mActivity.getString(R.string.Media_Http_Buffer_Overflow));
                        break;
                    case StreamServiceHandler.kEventTaskDoneResult_ProgramFailed:
                        uploadItem.getStreamingTaskInfo().setDisplayState(StreamingTaskInfo.kDisplayTaskState_Failure);
                        UIUtilities.showToast(mActivity,
                                mActivity.getString(R.string.Program_Failure));
                        break;
                    case StreamServiceHandler.kEventTaskDoneResult_InvalidToken:
                        uploadItem.getStreamingTaskInfo().setDisplayState(StreamingTaskInfo.kDisplayTaskState_Failure);
                        UIUtilities.showToast(mActivity,
                                mActivity.getString(R.string.Invalid_AccessToken));
                        break;
                    case StreamServiceHandler.kEventTaskDoneResult_NetworkFailed:
                        uploadItem.getStreamingTaskInfo().setDisplayState(StreamingTaskInfo.kDisplayTaskState_Failure);
                        UIUtilities.showToast(mActivity,
                                mActivity.getString(R.string.NetWork_Failure));
                        break;
                    case StreamServiceHandler.kEventTaskDoneResult_MediaFileFailure:
                        uploadItem.getStreamingTaskInfo().setDisplayState(StreamingTaskInfo.kDisplayTaskState_Failure);
                        UIUtilities.showToast(mActivity,
                                mActivity.getString(R.string.MediaFile_Failure));
                        break;
                    default:
                        break;
                }
                break;
            }

            // task removed
            case StreamServiceHandler.kEventType_StreamingTaskRemoved: {
                // The item is removed locally because the service reports the task is gone. Unlike
                // removeUploadItem, nothing is asked of the service here.
                mUploadItemList.remove(uploadItem);
                break;
            }

            // uploaded bytes
            case StreamServiceHandler.kEventType_TransferredBytes: {
                // The event value is taken as the running total of uploaded bytes for the task,
                // and it replaces the stored value. computeUploadPercent divides this total by the
                // on-disk media size.
                uploadItem.getStreamingTaskInfo().setUploadedBytes(eventValue);
                break;
            }

            default:
                break;
        }
        // Refreshes for every event about a listed task, including unhandled types, so progress
        // and status icons follow the service.
        notifyDataSetChanged();
    }

    /**
     * The thumbnail path is the video file path with ".jpg" appended. For example, a video at
     * movie.h264 has its thumbnail at movie.h264.jpg.
     */
    private String getVideoThumbnailFile(UploadItem uploadItem) {
        return uploadItem.getStreamingTaskInfo().getVideoFile() + ".jpg";
    }

    /**
     * Returns a fraction, normally from 0 to 1. It is 0 when the media size is 0, which covers
     * unknown types and missing files and avoids dividing by zero.
     */
    private float computeUploadPercent(UploadItem uploadItem) {
        int uploadBytes = uploadItem.getStreamingTaskInfo().getUploadedBytes();
        long mediaBytes = computeUploadMediaSize(uploadItem);
        return mediaBytes > 0 ? ((float)uploadBytes)/mediaBytes : 0.f;
    }

    /**
     * Video size counts both the audio and video files, because both are streamed for a video
     * upload. File.length() gives 0 for a missing file, so a deleted file only shrinks the total.
     */
    private long computeUploadMediaSize(UploadItem uploadItem) {
        long mediaBytes = 0;
        if (isAudioMediaType(uploadItem.getMediaType())) {
            mediaBytes = new File(uploadItem.getStreamingTaskInfo().getAudioFile()).length();
        } else if (isVideoMediaType(uploadItem.getMediaType())) {
            mediaBytes = new File(uploadItem.getStreamingTaskInfo().getAudioFile()).length()
                        + new File(uploadItem.getStreamingTaskInfo().getVideoFile()).length();
        }
        return mediaBytes;
    }

    private void removeUploadItem(UploadItem uploadItem) {
        // The streaming task is removed before cleaning up, so the files it used are no longer in
        // use when removeUnusedMediaFiles runs. The local list is then updated directly, without
        // waiting for a removal event.
        StreamServiceHandler.instance().removeFileStreamingTask(uploadItem.getStreamingTask());
        StreamServiceHandler.instance().removeUnusedMediaFiles(mActivity);
        mUploadItemList.remove(uploadItem);
        notifyDataSetChanged();
    }

    /**
     * Unknown media types fall through both checks, so clicking them does nothing.
     */
    private void playMedia(UploadItem uploadItem) {
        if (isAudioMediaType(uploadItem.getMediaType())) {
            playAudio(uploadItem);
        } else if (isVideoMediaType(uploadItem.getMediaType())) {
            playVideo(uploadItem);
        }
    }

    /**
     * The separate video and audio files are muxed into one playable file off the main thread, and
     * the full-screen player is then opened on it. The dialog is indeterminate and not cancelable,
     * so the user waits for the mux to finish.
     */
    private void playVideo(final UploadItem uploadItem) {
        new AsyncTask<String, Void, String>() {
            private ProgressDialog mLoadingDialog;
            @Override
            protected void onPreExecute() {
                mLoadingDialog = ProgressDialog.show(mActivity, "",
                        mActivity.getString(R.string.muxing), true, false);
            }

            @Override
            protected String doInBackground(String... params) {
                String videoFilename = uploadItem.getStreamingTaskInfo().getVideoFile();
                String audioFilename = uploadItem.getStreamingTaskInfo().getAudioFile();
                File moviesDir = mActivity.getApplicationContext()
                        .getExternalFilesDir(Environment.DIRECTORY_MOVIES);
                // The merged file is always written as preview.mp4 in the app's external movies
                // directory, so each preview overwrites the one before. The returned path is
                // passed to onPostExecute as the video url.
                String mergedFile = MediaFileCombiner.muxVideoAudioTo(
                        videoFilename, audioFilename, moviesDir, "preview.mp4");
                 return mergedFile;
            }
            @Override
            protected void onPostExecute(String result) {
                // onPostExecute runs on the main thread, so it can dismiss the dialog and start
                // the activity.
                mLoadingDialog.cancel();
                Intent intent = new Intent(mActivity,
                        FullScreenVideoPlayerActivity.class);
                intent.putExtra("video_url", result);
                intent.putExtra("thumbnail_url",
                        getVideoThumbnailFile(uploadItem));

                // The rotation is looked up again here so the player can orient the video. The
                // boolean result is not checked, so if the lookup fails the extra carries whatever
                // rotation a fresh PublishData holds.
                CacheStore.PublishData publishData =
                        new CacheStore.PublishData();
                CacheStore.getMediaPublishData(
                        uploadItem.getStreamingTaskInfo().getUuid(), publishData);
                int rotate = publishData.getRotateDegree();

                intent.putExtra("video_orientation", rotate);
                mActivity.startActivity(intent);
                super.onPostExecute(result);
            }
        }.execute();
    }

    private void playAudio(UploadItem uploadItem) {
        // The audio player is added as its own full-screen translucent application window over the
        // current screen, not as a view inside the list.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                PixelFormat.TRANSLUCENT);
        WindowManager windowManager =
                (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        // The player is built with the application context, while the window manager comes from
        // the activity.
        UploadAudioPlayer audio = new UploadAudioPlayer(
                AppContext.getContext(), windowManager,
                uploadItem.getStreamingTaskInfo().getAudioFile());
        audio.showAudioPlayView(params);
    }

    private void startUpload(UploadItem uploadItem) {
        // Either branch below ends in recoverStatusViewStatus, either directly or from a publish
        // callback. That call clears the preparing flag the click handler set.
        final StreamingTaskInfo taskInfo = uploadItem.getStreamingTaskInfo();
        final String publishUrl = taskInfo.getPublishUrl();
        // An empty publish url means the item was never published, so a publish request comes
        // first to get one. Under kMediaSource_All the media type picks the publish path.
        if (TextUtils.isEmpty(publishUrl)) {
            // The adapter's source takes priority. Only under kMediaSource_All does the item's own
            // media type decide, with every non-broadcast type going to the chat path.
            if (mMediaSource == MediaSource.kMediaSource_Chat) {
                publishChatMediaItem(uploadItem);
            } else if (mMediaSource == MediaSource.kMediaSource_Broadcast) {
                publishBroadcastMediaItem(uploadItem);
            } else if (uploadItem.getMediaType() == UploadItem.kMediaType_Broadcast_Big_Video
                    || uploadItem.getMediaType() == UploadItem.kMediaType_Broadcast_Audio) {
                publishBroadcastMediaItem(uploadItem);
            } else {
                publishChatMediaItem(uploadItem);
            }
        } else {
            continueUploadMediaItem(uploadItem, publishUrl);
        }
    }

    /**
     * Restarts streaming for an item that already has a publish url. Each media type maps to one
     * of the three service start calls. Only a recognised type is marked Processing.
     */
    private void continueUploadMediaItem(UploadItem uploadItem, String publishUrl) {
        switch (uploadItem.getMediaType()) {
            case UploadItem.kMediaType_Broadcast_Big_Video:
            case UploadItem.kMediaType_Chat_Big_Video:
                // The video and audio file names passed here come from Recorder's sample file
                // names, not from the item's StreamingTaskInfo paths.
                StreamServiceHandler.instance().startFileStreamingTask(
                        uploadItem.getStreamingTask(),
                        publishUrl,
                        UserPreference.getAccessToken(mActivity),
                        Recorder.MediaRecordingProfile.getVideoEncodingFrameRate(),
                        Recorder.getVideoSampleFileName(mActivity),
                        Recorder.getAudioSampleFileName(mActivity));
                break;
            case UploadItem.kMediaType_Broadcast_Audio:
            case UploadItem.kMediaType_Chat_Audio:
                StreamServiceHandler.instance().startFileStreamingTaskAudio(
                        uploadItem.getStreamingTask(),
                        publishUrl,
                        UserPreference.getAccessToken(mActivity),
                        Recorder.getAudioSampleFileName(mActivity));
                break;
            case UploadItem.kMediaType_Chat_Small_Video:
                StreamServiceHandler.instance().startFileStreamingTaskSmallVideo(
                        uploadItem.getStreamingTask(),
                        publishUrl,
                        UserPreference.getAccessToken(mActivity),
                        Recorder.MediaRecordingProfile.getVideoEncodingFrameRate(),
                        Recorder.getVideoSampleFileName(mActivity),
                        Recorder.getAudioSampleFileName(mActivity));
                break;
            default:
                // For an unrecognised type the display state is left alone. Only the spinner is
                // cleared, so the row shows its previous icon again.
                recoverStatusViewStatus(uploadItem);
                Log.d(TAG, "Invalid media type in function " +
                        "continueUploadMediaItem()");
                return;
        }
        // Processing is set right after the start call, without waiting for a service event. A
        // later TaskDone event moves the item to Idle or Failure.
        uploadItem.getStreamingTaskInfo().setDisplayState(StreamingTaskInfo.kDisplayTaskState_Processing);
        recoverStatusViewStatus(uploadItem);
    }

    /**
     * The item is marked Idle at once, without waiting for the service's UserStopped event, which
     * would set the same state.
     */
    private void stopUpload(UploadItem uploadItem) {
        StreamServiceHandler.instance().stopFileStreamingTask(
                uploadItem.getStreamingTask());
        uploadItem.getStreamingTaskInfo().setDisplayState(StreamingTaskInfo.kDisplayTaskState_Idle);
        recoverStatusViewStatus(uploadItem);
    }

    /**
     * Publishes a chat item to the message API to get a write url ("url_w"), saves the returned
     * message, stores the url on the task, and then starts streaming. Every failure path, whether
     * missing publish data, an empty url, a request failure or an unexpected type, only clears the
     * preparing flag.
     */
    private void publishChatMediaItem(final UploadItem uploadItem) {
        final StreamingTaskInfo taskInfo = uploadItem.getStreamingTaskInfo();
        final String uuid = taskInfo.getUuid();
        CacheStore.PublishData publishData = new CacheStore.PublishData();
        // Without cached publish data there is no id, title or location to send, so the item goes
        // back to its previous icon.
        if (!CacheStore.getMediaPublishData(uuid, publishData)) {
            recoverStatusViewStatus(uploadItem);
            Log.d(TAG, "cannot get media publish data in publishChatMediaItem");
            return;
        }

        switch (uploadItem.getMediaType()) {
            case UploadItem.kMediaType_Chat_Big_Video:
            case UploadItem.kMediaType_Chat_Small_Video:
                // A coordinate is sent only when it is below kInvalidLocationData. Otherwise null
                // is sent, so no location goes with the message.
                MessageAPIClient.instance().publishConversationVideoMessage(
                    publishData.getPublishId(),
                    null,
                    publishData.getRotateDegree(),
                    publishData.getTitle(),
                    publishData.getLongitude() < CacheStore.PublishData.kInvalidLocationData ? String.valueOf(publishData.getLongitude()) : null,
                    publishData.getLatitude() < CacheStore.PublishData.kInvalidLocationData ? String.valueOf(publishData.getLatitude()) : null,
                    new ResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            String publishUrl = Json.getString(json, "url_w");
                            // A response without a write url counts as failure, and the item stays
                            // unpublished, so a later tap will try publishing again.
                            if (TextUtils.isEmpty(publishUrl)) {
                                recoverStatusViewStatus(uploadItem);
                                Log.d(TAG, "publishConversationVideoMessage get " +
                                        "publish url failed");
                                return;
                            }
                            // The state is marked Processing and the spinner is cleared before
                            // streaming starts. The row shows the stop icon as soon as the publish
                            // succeeds.
                            taskInfo.setDisplayState(StreamingTaskInfo.kDisplayTaskState_Processing);
                            recoverStatusViewStatus(uploadItem);

                            PLTMessage pltMessage = new PLTMessage();
                            pltMessage.setValuesFromJson(json);
                            pltMessage.save();

                            // Saving the url on the task means the next startUpload for this item
                            // takes the continueUploadMediaItem path instead of publishing again.
                            taskInfo.setPublishUrl(publishUrl);

                            // Both chat video types share this publish request. Only big video
                            // uses the normal start call; small video uses the small-video
                            // variant.
                            if (uploadItem.getMediaType() == UploadItem.kMediaType_Chat_Big_Video) {
                                StreamServiceHandler.instance().startFileStreamingTask(
                                        uploadItem.getStreamingTask(),
                                        publishUrl,
                                        UserPreference.getAccessToken(mActivity),
                                        Recorder.MediaRecordingProfile.
                                                getVideoEncodingFrameRate(),
                                        Recorder.getVideoSampleFileName(mActivity),
                                        Recorder.getAudioSampleFileName(mActivity));
                            } else {
                                StreamServiceHandler.instance().startFileStreamingTaskSmallVideo(
                                        uploadItem.getStreamingTask(),
                                        publishUrl,
                                        UserPreference.getAccessToken(mActivity),
                                        Recorder.MediaRecordingProfile.
                                                getVideoEncodingFrameRate(),
                                        Recorder.getVideoSampleFileName(mActivity),
                                        Recorder.getAudioSampleFileName(mActivity));
                            }
                        }

                        @Override
                        public void onFailure(JSONObject json) {
                            recoverStatusViewStatus(uploadItem);
                            Log.d(TAG, "publishConversationVideoMessage failed");
                        }
                    });
                break;
            case UploadItem.kMediaType_Chat_Audio:
                // The audio request sends only the publish id. No rotation, title or location goes
                // with it.
                MessageAPIClient.instance().publishConversationAudioMessage(
                        publishData.getPublishId(),
                        null,
                        new ResponseHandler() {
                            @Override
                            public void onSuccess(JSONObject json) {
                                // The success handling is the same as for video: check the write
                                // url, mark Processing, save the message, store the url, then
                                // start the audio-only stream.
                                String publishUrl = Json.getString(json, "url_w");
                                if (TextUtils.isEmpty(publishUrl)) {
                                    recoverStatusViewStatus(uploadItem);
                                    Log.d(TAG, "publishConversationAudioMessage get " +
                                            "publish url failed");
                                    return;
                                }
                                taskInfo.setDisplayState(StreamingTaskInfo.kDisplayTaskState_Processing);
                                recoverStatusViewStatus(uploadItem);

                                PLTMessage pltMessage = new PLTMessage();
                                pltMessage.setValuesFromJson(json);
                                pltMessage.save();

                                taskInfo.setPublishUrl(publishUrl);
                                StreamServiceHandler.instance().startFileStreamingTaskAudio(
                                        uploadItem.getStreamingTask(),
                                        publishUrl,
                                        UserPreference.getAccessToken(mActivity),
                                        Recorder.getAudioSampleFileName(mActivity));
                            }

                            @Override
                            public void onFailure(JSONObject json) {
                                recoverStatusViewStatus(uploadItem);
                                Log.d(TAG, "publishConversationVideoMessage failed");
                            }
                        });
                break;
            default:
                // For a media type that is neither chat video nor chat audio, only the spinner is
                // cleared.
                recoverStatusViewStatus(uploadItem);
                Log.d(TAG, "Invalid media type in publishChatMediaItem");
        }
    }

    /**
     * Publishes a broadcast item and then starts streaming, in the same shape as
     * publishChatMediaItem. Broadcast video also stores the server's returned publish id back into
     * CacheStore.
     */
    private void publishBroadcastMediaItem(final UploadItem uploadItem) {
        final StreamingTaskInfo taskInfo = uploadItem.getStreamingTaskInfo();
        final String uuid = taskInfo.getUuid();

        CacheStore.PublishData publishData = new CacheStore.PublishData();
        // Without cached publish data, nothing is sent and the item goes back to its previous
        // icon.
        if (!CacheStore.getMediaPublishData(uuid, publishData)) {
            recoverStatusViewStatus(uploadItem);
            Log.d(TAG, "cannot get media publish data in publishBroadcastMediaItem");
            return;
        }
        switch (uploadItem.getMediaType()) {
            case UploadItem.kMediaType_Broadcast_Big_Video: {
                // Big video is published with id 0 rather than the cached id. The "pid" from the
                // response is then written back to CacheStore, which lets loadUploadItems keep
                // such items while their stored id is still 0.
                BroadcastAPIClient.instance().publishBroadcastVideoMessage(0,
                        publishData.getIsPublic(),
                        publishData.getRotateDegree(),
                        publishData.getTitle(),
                        publishData.getLongitude() < CacheStore.PublishData.kInvalidLocationData ? String.valueOf(publishData.getLongitude()) : null,
                        publishData.getLatitude() < CacheStore.PublishData.kInvalidLocationData ? String.valueOf(publishData.getLatitude()) : null,
                        new ResponseHandler() {
                            @Override
                            public void onSuccess(JSONObject json) {
                                // An empty "url_w" counts as failure, so the item keeps no url and
                                // will publish again on the next tap.
                                String publishUrl = Json.getString(json, "url_w");
                                if (TextUtils.isEmpty(publishUrl)) {
                                    recoverStatusViewStatus(uploadItem);
                                    Log.d(TAG, "publishBroadcastMediaItem get " +
                                            "publish url failed");
                                    return;
                                }
                                // The url is stored before the pid update and the state change. A
                                // later startUpload then resumes streaming instead of publishing a
                                // second broadcast.
                                uploadItem.getStreamingTaskInfo().setPublishUrl(
                                        publishUrl);
                                CacheStore.updatePublishIdForPublishData(uuid,
                                        Json.getInteger(json, "pid"));
                                taskInfo.setDisplayState(StreamingTaskInfo.kDisplayTaskState_Processing);
                                recoverStatusViewStatus(uploadItem);
                                // Broadcast video always uses the normal start call, with
                                // Recorder's sample video and audio file names.
                                StreamServiceHandler.instance().startFileStreamingTask(
                                        uploadItem.getStreamingTask(),
                                        publishUrl,
                                        UserPreference.getAccessToken(mActivity),
                                        Recorder.MediaRecordingProfile.
                                                getVideoEncodingFrameRate(),
                                        Recorder.getVideoSampleFileName(mActivity),
                                        Recorder.getAudioSampleFileName(mActivity));
                            }

                            @Override
                            public void onFailure(JSONObject json) {
                                recoverStatusViewStatus(uploadItem);
                                Log.d(TAG, "publishBroadcastMediaItem failed");
                            }
                        });
                break;
            }
            case UploadItem.kMediaType_Broadcast_Audio:
                // Audio is published with the cached publish id and visibility. Unlike video, the
                // response's pid is not stored.
                BroadcastAPIClient.instance().publishBroadcastAudioMessage(
                        publishData.getPublishId(),
                        publishData.getIsPublic(),
                           new ResponseHandler() {
                            @Override
                            public void onSuccess(JSONObject json) {
                                // An empty write url clears the preparing flag and leaves the item
                                // unpublished, as with video.
                                String publishUrl = Json.getString(json, "url_w");
                                if (TextUtils.isEmpty(publishUrl)) {
                                    recoverStatusViewStatus(uploadItem);
                                    Log.d(TAG, "publishBroadcastMediaItem get " +
                                            "publish url failed");
                                    return;
                                }
                                // Here the state changes before the url is stored. The ordering
                                // has no effect, since all of this runs in one callback before
                                // streaming starts.
                                taskInfo.setDisplayState(StreamingTaskInfo.kDisplayTaskState_Processing);
                                recoverStatusViewStatus(uploadItem);
                                taskInfo.setPublishUrl(publishUrl);
                                StreamServiceHandler.instance().startFileStreamingTaskAudio(
                                        uploadItem.getStreamingTask(),
                                        publishUrl,
                                        UserPreference.getAccessToken(mActivity),
                                        Recorder.getAudioSampleFileName(mActivity));
                            }

                            // A failed request only clears the spinner. The display state and the
                            // missing url stay as they were, so the user can tap to try again.
                            @Override
                            public void onFailure(JSONObject json) {
                                recoverStatusViewStatus(uploadItem);
                                Log.d(TAG, "publishBroadcastMediaItem failed");
                            }
                        });
                break;
            // For a media type that is neither broadcast video nor broadcast audio, only the
            // spinner is cleared.
            default:
                recoverStatusViewStatus(uploadItem);
                Log.d(TAG, "Invalid media type in publishChatMediaItem");
        }
    }

    /**
     * Ends a pending start or stop. Clearing the preparing flag and refreshing makes the next bind
     * hide the spinner and show the icon for the current display state.
     */
    private void recoverStatusViewStatus(UploadItem uploadItem) {
        uploadItem.setIsPreparing(false);
        notifyDataSetChanged();
    }
}
