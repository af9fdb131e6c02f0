/*
 * Records short front-camera video messages with sound, shows their camera preview inside the
 * given container and ties each recording to a streaming task of the shared StreamServiceHandler.
 * startSpeak opens and configures the camera and attaches the preview, then after a short delay
 * takes one preview frame as a thumbnail, starts capture and encoding, and asks for a small-video
 * task whose success stores a VideoMsgElement keyed by session number. publishVideoMsg and
 * stopSpeak follow the same keep-or-drop rules as the audio handler, with stopSpeak also hiding
 * the container and releasing camera, recorder and encoder. streamingEventUpdate handles task-done
 * events, uploading the files after a user stop, reporting to the delegate and dropping the
 * element; release detaches the observer.
 */
package com.elromex.live255.mediamessage;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.elromex.libbridge.StreamServiceHandler;
import com.elromex.live255.R;
import com.elromex.live255.camera.CameraDisabledException;
import com.elromex.live255.camera.CameraHardwareException;
import com.elromex.live255.camera.CameraHolder;
import com.elromex.live255.camera.CameraUtil;
import com.elromex.live255.camera.VideoFrameHandler;
import com.elromex.live255.preference.UserPreference;
import com.elromex.live255.recorder.Recorder;
import com.elromex.live255.recorder.RecorderUtil;
import com.elromex.live255.utils.ImageUtil;
import com.elromex.live255.utils.StorageUtils;
import com.elromex.live255.widget.SmallVideoCameraPreview;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Handles video media message related stuff, such as making a video message, publish, start preview,
 * stop preview, etc.
 */
public class VideoMessageHandler implements StreamServiceHandler.StreamingObserver {
    /**
     * Tag used when logging a failed camera parameter update.
     */
    static final String TAG = VideoMessageHandler.class.getSimpleName();
    private Activity mActivity;
    private Camera mCamera;
    private ViewGroup mCameraPreviewSuperView;
    private SmallVideoCameraPreview mSmallVideoCameraPreview;
    /**
     * One element per successfully started session, removed when its streaming task reports done.
     */
    private ArrayList<VideoMsgElement> mVideoMsgList = new ArrayList<VideoMsgElement>();
    private final StreamServiceHandler mStreamServiceHandler = StreamServiceHandler.instance();
    /**
     * Created lazily in startSpeak and kept across sessions; relaseCameraResources ends its
     * capture but does not discard it.
     */
    private Recorder mRecorder;

    public interface Callback {
        public void onFinish(boolean finish);
    }

    // Delegate
    private VideoMsgDelegate mDelegate;

    public interface VideoMsgDelegate {
        void videoMsgMediaUploadDone(boolean succeeded, String publishURL);
    }

    public VideoMessageHandler(final Activity activity, ViewGroup cameraPreviewSuperView, VideoMsgDelegate delegate) {
        mActivity = activity;
        mCameraPreviewSuperView = cameraPreviewSuperView;
        // Registers for task events delivered to streamingEventUpdate; release must undo this.
        mStreamServiceHandler.attachStremaingObserver(mActivity, VideoMessageHandler.this);
        mDelegate = delegate;
    }

    public void release() {
        mStreamServiceHandler.detachStreamingObserver(mActivity, VideoMessageHandler.this);
    }

    /**
     * startSpeak makes the container VISIBLE and stopSpeak makes it INVISIBLE, so this is false
     * while a session is showing.
     */
    public boolean prepareStartSpeak() {
        final int visibility = mCameraPreviewSuperView.getVisibility();
        return visibility == View.INVISIBLE || visibility == View.GONE;
    }

    public void startSpeak(final String uuid, final int videoSessionNumber, final Callback callback) {
        mCameraPreviewSuperView.setVisibility(View.VISIBLE);

        // The camera is opened only when none is held; relaseCameraResources sets it to null, so
        // each session after a stopSpeak opens it again. Either open error shows a message and
        // ends startSpeak.
        if (mCamera == null) {
            try {
                mCamera = CameraUtil.openCamera(mActivity, CameraHolder.instance().getFrontCameraId());
            } catch (CameraHardwareException e) {
                CameraUtil.showError(mActivity, R.string.cannot_connect_front_camera);
                return;
            } catch (CameraDisabledException e) {
                CameraUtil.showError(mActivity, R.string.cannot_connect_front_camera);
                return;
            }
        }

        if (mRecorder == null) {
            mRecorder = new Recorder(mActivity);
        }

        if (mCamera != null) {
            setCameraParameters();

            // relaseCameraResources discards the preview view, so a new one is built after each
            // stopSpeak; the else branch runs only when startSpeak is called again without
            // stopSpeak, and it just restarts the preview.
            if (mSmallVideoCameraPreview == null) {
                mSmallVideoCameraPreview = new SmallVideoCameraPreview(mActivity, mCamera);
                mCameraPreviewSuperView.removeAllViews();
                mCameraPreviewSuperView.addView(mSmallVideoCameraPreview);
            } else {
                mCamera.startPreview();
            }
        }

        // Start recorder
        mCameraPreviewSuperView.postDelayed(new Runnable() {

            @Override
            public void run() {

                // Runs 200 ms after posting, on the container's thread; mCamera is checked again
                // because it can be released in between.
                if (mCamera != null) {
                    // The one-shot callback delivers a single frame, which becomes the thumbnail
                    // before recording starts; the temporary file gets a random UUID name so
                    // sessions do not collide.
                    mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                        public void onPreviewFrame(byte[] data, Camera camera) {
                            String tempThumbnailPath = StorageUtils.getRootDirectory(mActivity)
                                + "/" + UUID.randomUUID().toString() + ".jpg";
                            // 640 and 480 match the preview size set in setCameraParameters, so
                            // the frame bytes fit these dimensions.
                            ImageUtil.createThumbnail(data, 640, 480, 270, tempThumbnailPath);

                            if (!mRecorder.beginCapture(mCamera, false, 270,
                                mSmallVideoCameraPreview.getSurfaceHolder())) {
                                // On failure no encoding starts and no task is requested, so no
                                // element exists for this session.
                                callback.onFinish(false);
                            } else {
                                // Encoding starts on the recorder's video file and
                                // VideoFrameHandler then receives every preview frame;
                                // relaseCameraResources clears this callback and stops encoding.
                                StreamServiceHandler.StartVideoEncoding(mRecorder.getVideoFileName());
                                mCamera.setPreviewCallback(new VideoFrameHandler());

                                String thumbnailPath = mRecorder.getVideoThumbnailFileName();
                                File f = new File(tempThumbnailPath);
                                // The thumbnail is moved to the recorder's thumbnail name only if
                                // the temporary file was written.
                                if (f.exists()) {
                                    f.renameTo(new File(thumbnailPath));
                                }

                                final String videoFile = mRecorder.getVideoFileName();
                                final String audioFile = mRecorder.getAudioFileName();
                                mStreamServiceHandler.newLiveStreamingTaskSmallVideo(uuid, videoFile, audioFile,
                                    new StreamServiceHandler.StreamingCallback(mActivity) {
                                        @Override
                                        public void onSuccess(Object obj) {
                                            // The task id arrives as an Integer; the element
                                            // starts kept with no publish URL.
                                            Integer streamingTask = (Integer) obj;
                                            VideoMsgElement e = new VideoMsgElement();
                                            e.videoSessionNumber = videoSessionNumber;
                                            e.streamingTask = streamingTask;
                                            e.valuable = true;
                                            e.videoFile = videoFile;
                                            e.audioFile = audioFile;
                                            mVideoMsgList.add(e);
                                            callback.onFinish(true);
                                        }

                                        @Override
                                        public void onFailure() {
                                            callback.onFinish(false);
                                        }
                                    });
                            }

                        }
                    });
                }
            }
        }, 200);

    }

    /**
     * Returns the valuable flag of the first element with this session number, or false when no
     * element exists.
     */
    public boolean preparePublishVideoMsg(int videoSessionNumber) {
        boolean res = false;
        // Find the video session record
        Iterator<VideoMsgElement> it = mVideoMsgList.iterator();
        while (it.hasNext()) {
            VideoMsgElement e = it.next();
            if (e.videoSessionNumber == videoSessionNumber) {
                res = e.valuable;
                break;
            }
        }
        return res;
    }

    /**
     * Returns true only for a matching valuable element. Interactive with samples: a live stream
     * starts and falls back to a file upload on failure. Interactive without samples: nothing
     * starts here and stopSpeak uploads later. Non-interactive: upload starts immediately.
     */
    public boolean publishVideoMsg(int videoSessionNumber, final String publishURL, boolean interactiveSession) {
        boolean res = false;
        // Find the video session record
        Iterator<VideoMsgElement> it = mVideoMsgList.iterator();
        while (it.hasNext()) {
            final VideoMsgElement e = it.next();
            if (e.videoSessionNumber == videoSessionNumber) {
                if (e.valuable) {
                    e.publishURL = publishURL;
                    if (interactiveSession) {
                        if (RecorderUtil.hasSamples(mActivity)) {
                            mStreamServiceHandler.startLiveStreamingTaskSmallVideo(e.streamingTask, publishURL,
                                UserPreference.getAccessToken(mActivity),
                                Recorder.MediaRecordingProfile.getVideoEncodingFrameRate(),
                                Recorder.getVideoSampleFileName(mActivity),
                                Recorder.getAudioSampleFileName(mActivity),
                                new StreamServiceHandler.StreamingCallback(mActivity) {

                                    @Override
                                    public void onSuccess(Object obj) {
                                    }

                                    @Override
                                    public void onFailure() {
                                        // Read at failure time because stopSpeak may have
                                        // cancelled the message since the stream began.
                                        if (e.valuable) {
                                            publishFileMedia(e.streamingTask, e.videoFile, e.audioFile, publishURL);
                                        }
                                    }

                                });
                        }

                    } else {
                        publishFileMedia(e.streamingTask, e.videoFile, e.audioFile, publishURL);
                    }

                    res = true;
                }
                break;
            }
        }
        return res;
    }

    public void stopSpeak(int videoSessionNumber, boolean isOk) {
        // Hiding the container makes prepareStartSpeak return true again.
        mCameraPreviewSuperView.setVisibility(View.INVISIBLE);

        // Camera and encoder are released before the task is signalled, so no frames are produced
        // after the stop signal.
        relaseCameraResources();

        // Find the video session record
        Iterator<VideoMsgElement> it = mVideoMsgList.iterator();
        // No break here: every element with this session number is signalled and updated, not only
        // the first.
        while (it.hasNext()) {
            VideoMsgElement e = it.next();
            if (e.videoSessionNumber == videoSessionNumber) {
                mStreamServiceHandler.sendRecorderStoppedSignal(e.streamingTask);
                // Read later by the live-stream failure callback and the user-stop event to decide
                // whether files are uploaded.
                e.valuable = isOk;
                if (!isOk && mDelegate != null) {
                    mDelegate.videoMsgMediaUploadDone(false, e.publishURL);
                }

                // Without samples no live stream is running, so the recorded files are uploaded
                // now, unless the message was cancelled.
                if (isOk && !RecorderUtil.hasSamples(mActivity)) {
                    publishFileMedia(e.streamingTask, e.videoFile, e.audioFile, e.publishURL);
                }
            }
        }
    }

    /**
     * With samples they are streamed directly. Otherwise both recorded files are copied to the
     * sample names, and the upload starts only if both copies succeed and both are non-empty; the
     * && chain stops at the first failure, so a failed video copy skips the audio copy and reports
     * failure.
     */
    public void publishFileMedia(int streamingTask, String videoFile, String audioFile, String publishUrl) {
        if (RecorderUtil.hasSamples(mActivity)) {
            mStreamServiceHandler.startFileStreamingTaskSmallVideo(streamingTask, publishUrl,
                UserPreference.getAccessToken(mActivity), Recorder.MediaRecordingProfile.getVideoEncodingFrameRate(),
                Recorder.getVideoSampleFileName(mActivity), Recorder.getAudioSampleFileName(mActivity));
        } else {
            File srcVideoFile = new File(videoFile);
            File srcAudioFile = new File(audioFile);
            File dstVideoFile = new File(Recorder.getVideoSampleFileName(mActivity));
            File dstAudioFile = new File(Recorder.getAudioSampleFileName(mActivity));
            if (RecorderUtil.copyFile(srcVideoFile, dstVideoFile) && dstVideoFile.length() > 0
                && RecorderUtil.copyFile(srcAudioFile, dstAudioFile) && dstAudioFile.length() > 0) {
                mStreamServiceHandler.startFileStreamingTaskSmallVideo(streamingTask, publishUrl,
                    UserPreference.getAccessToken(mActivity),
                    Recorder.MediaRecordingProfile.getVideoEncodingFrameRate(),
                    Recorder.getVideoSampleFileName(mActivity), Recorder.getAudioSampleFileName(mActivity));
            } else {
                if (mDelegate != null) {
                    mDelegate.videoMsgMediaUploadDone(false, publishUrl);
                }
            }
        }
    }

    @Override
    public void streamingEventUpdate(int event, int taskId, int eventDetail, String eventMsg, Object eventInfo) {
        // Only task-done events are handled; other event types are ignored.
        if (event == StreamServiceHandler.kEventType_StreamingTaskDone) {
            if (eventDetail == StreamServiceHandler.kEventTaskDoneResult_UserStopped) {
                // Publish the recorded files if the message is still wanted
                for (VideoMsgElement e : mVideoMsgList) {
                    if (e.streamingTask == taskId) {
                        if (e.valuable) {
                            publishFileMedia(e.streamingTask, e.videoFile, e.audioFile, e.publishURL);
                            // Returning early leaves the element in the list and skips the
                            // delegate, since a file upload for the same task has just begun.
                            return;
                        }
                        break;
                    }
                }
            }

            if (mDelegate != null) {
                // A user stop is reported as success together with Success; eventMsg is passed as
                // the URL argument.
                boolean succeeded = eventDetail == StreamServiceHandler.kEventTaskDoneResult_Success || eventDetail == StreamServiceHandler.kEventTaskDoneResult_UserStopped;
                mDelegate.videoMsgMediaUploadDone(succeeded, eventMsg);
            }

            // Find the video session record and drop it
            Iterator<VideoMsgElement> it = mVideoMsgList.iterator();
            while (it.hasNext()) {
                VideoMsgElement e = it.next();
                if (e.streamingTask == taskId) {
                    // Only the first element with this task id is removed.
                    it.remove();
                    break;
                }
            }
        }
    }

    private static class VideoMsgElement {
        int videoSessionNumber;
        int streamingTask;
        boolean valuable;
        String publishURL;
        String videoFile;
        String audioFile;
    }

    // ========================================================================================================================
    // * * U T I L I T Y * * M E T H O D S * * * * * * *
    // ========================================================================================================================

    private void relaseCameraResources() {
        // The preview view is detached from the camera before capture ends and the camera is
        // released.
        if (mSmallVideoCameraPreview != null) {
            mSmallVideoCameraPreview.setNewCamera(null);
            mSmallVideoCameraPreview = null;
        }

        // Only when a recorder exists: end capture, stop frame delivery to VideoFrameHandler, then
        // stop encoding, undoing the steps in startSpeak's frame callback.
        if (mRecorder != null) {
            mRecorder.endCapture();

            if (mCamera != null) {
                mCamera.setPreviewCallback(null);
            }

            StreamServiceHandler.StopVideoEncoding();
        }

        // stopPreview, lock and CameraHolder release hand the camera back; setting mCamera to null
        // makes the next startSpeak reopen it.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.lock();
            CameraHolder.instance().release();
            mCamera = null;
        }
    }

    @SuppressWarnings("deprecation")
    private void setPreviewParameters(Camera.Parameters parameters) {
        // Picks the highest supported rate, e.g. supported rates 15, 24 and 30 give 30; when the
        // camera reports none, the recording profile's preview rate is used.
        List<Integer> frameRates = parameters.getSupportedPreviewFrameRates();

        if (frameRates != null) {
            Integer max = Collections.max(frameRates);
            parameters.setPreviewFrameRate(max);
        } else {
            int frameRate = Recorder.MediaRecordingProfile.getPreviewVideoFrameRate(mActivity, false);
            parameters.setPreviewFrameRate(frameRate);
        }
        // NV21 is the frame format delivered to the preview callbacks used in startSpeak.
        parameters.setPreviewFormat(ImageFormat.NV21);
    }

    @SuppressWarnings("deprecation")
    private void setCameraParameters() {
        Camera.Parameters parameters;
        parameters = mCamera.getParameters();

        // Same 640x480 size that the thumbnail code assumes for preview frames.
        parameters.setPreviewSize(640, 480);

        setPreviewParameters(parameters);

        // A rejected parameter set is only logged, and startSpeak carries on with the preview and
        // recording.
        try {
            mCamera.setParameters(parameters);
        } catch (RuntimeException e) {
            Log.e(TAG, "Failed to set parameters");
        }
    }
}
