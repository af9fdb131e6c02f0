/*
 * Records spoken audio messages and ties each recording to a streaming task of the shared
 * StreamServiceHandler. startSpeak begins capture and asks the handler for a new audio task, and
 * its success callback stores an AudioMsgElement keyed by the caller's session number.
 * publishAudioMsg attaches the publish URL and starts a live stream or a file upload, and
 * stopSpeak ends capture, signals the task and marks the element as kept or dropped. The
 * constructor registers this object as a streaming observer, so streamingEventUpdate receives
 * task-done events; it uploads the file after a user stop, reports the result to the delegate and
 * drops the element. release must be called to undo the registration.
 */
package com.elromex.live255.mediamessage;

import android.app.Activity;
import android.view.View;

import com.elromex.libbridge.StreamServiceHandler;
import com.elromex.live255.preference.UserPreference;
import com.elromex.live255.recorder.AudioRecorder;
import com.elromex.live255.recorder.Recorder;
import com.elromex.live255.recorder.RecorderUtil;
import com.elromex.live255.widget.AudioRecordIndicatorView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class AudioMessageHandler implements StreamServiceHandler.StreamingObserver {
    private Activity mActivity;
    private AudioRecorder mAudioRecorder;
    private AudioRecordIndicatorView mIndicatorView;
    /**
     * One element per successfully started session: added in startSpeak's success callback and
     * removed only in streamingEventUpdate when its task is done; every lookup stops at the first
     * match.
     */
    private ArrayList<AudioMsgElement> mAudioMsgList = new ArrayList<AudioMsgElement>();
    private final StreamServiceHandler mStreamServiceHandler = StreamServiceHandler.instance();

    /**
     * May be null; every call site checks for null before reporting.
     */
    AudioMsgDelegate mAudioMsgDelegate;

    public interface Callback {
        public void onFinish(boolean isOk);
    }

    public interface AudioMsgDelegate {
        void audioMsgMediaUploadDone(boolean succeeded, String publishURL);
    }

    public AudioMessageHandler(final Activity activity, AudioRecordIndicatorView indicatorView,
                               AudioMsgDelegate audioMsgDelegate) {
        mActivity = activity;
        mIndicatorView = indicatorView;
        // Registration is what routes task events to streamingEventUpdate; release detaches it, so
        // calls must be paired.
        mStreamServiceHandler.attachStremaingObserver(mActivity, AudioMessageHandler.this);
        mAudioMsgDelegate = audioMsgDelegate;
    }

    public void release() {
        mStreamServiceHandler.detachStreamingObserver(mActivity, AudioMessageHandler.this);
    }

    /**
     * True only when the indicator view is INVISIBLE or GONE; a VISIBLE indicator yields false.
     */
    public boolean prepareStartSpeak() {
        final int visibility = mIndicatorView.getVisibility();
        return visibility == View.INVISIBLE || visibility == View.GONE;
    }

    public void startSpeak(final String uuid, final int audioSessionNumber, final Callback callback) {
        // Show the visual indicator
        mIndicatorView.setAudioRecordIndicatorState(
            AudioRecordIndicatorView.AudioRecordIndicatorState.AudioRecordIndicator_Recording);
        // Created lazily and then reused for every later session.
        if (mAudioRecorder == null) {
            mAudioRecorder = new AudioRecorder(mActivity);
        }

        // On capture failure no task is requested and no element is stored, so
        // preparePublishAudioMsg returns false for this session number.
        if (!mAudioRecorder.beginCapture()) {
            callback.onFinish(false);
            return;
        }

        final String audioFile = mAudioRecorder.getAudioFileName();

        mStreamServiceHandler.newLiveStreamingTaskAudio(uuid, audioFile,
            new StreamServiceHandler.StreamingCallback(mActivity) {

            @Override
            public void onSuccess(Object obj) {
                // The task id arrives as an Integer; the element starts kept (valuable true) with
                // no publish URL until publishAudioMsg sets one.
                Integer streamingTask = (Integer) obj;
                AudioMsgElement e = new AudioMsgElement();
                e.audioSessionNumber = audioSessionNumber;
                e.streamingTask = streamingTask;
                e.valuable = true;
                e.audioFile = audioFile;
                mAudioMsgList.add(e);
                callback.onFinish(true);
            }

            @Override
            public void onFailure() {
                callback.onFinish(false);
            }

        });

    }

    /**
     * Returns the valuable flag of the first element with this session number, or false when none
     * exists, e.g. capture failed or the task already finished and was removed.
     */
    public boolean preparePublishAudioMsg(int audioSessionNumber) {
        boolean res = false;
        // Find the audio session record
        Iterator<AudioMsgElement> it = mAudioMsgList.iterator();
        while (it.hasNext()) {
            AudioMsgElement e = it.next();
            if (e.audioSessionNumber == audioSessionNumber) {
                res = e.valuable;
                break;
            }
        }
        return res;
    }

    /**
     * Returns true only when a matching element is still valuable. Interactive with a sample file:
     * a live stream starts, falling back to a file upload if it fails. Interactive without one:
     * nothing starts here and stopSpeak uploads later. Otherwise: the file is uploaded at once.
     */
    public boolean publishAudioMsg(int audioSessionNumber, final String publishURL, boolean interactiveSession) {
        boolean res = false;
        // Find the audio session record
        Iterator<AudioMsgElement> it = mAudioMsgList.iterator();
        while (it.hasNext()) {
            final AudioMsgElement e = it.next();
            if (e.audioSessionNumber == audioSessionNumber) {
                if (e.valuable) {
                    e.publishURL = publishURL;
                    if (interactiveSession) {
                        if (RecorderUtil.hasAudioSample(mActivity)) {
                            mStreamServiceHandler.startLiveStreamingTaskAudio(e.streamingTask, publishURL,
                                UserPreference.getAccessToken(mActivity), Recorder.getAudioSampleFileName(mActivity),
                                new StreamServiceHandler.StreamingCallback(mActivity) {

                                    @Override
                                    public void onSuccess(Object obj) {
                                    }

                                    @Override
                                    public void onFailure() {
                                        // Checked when the failure arrives, because stopSpeak may
                                        // have set valuable to false since the stream was started.
                                        if (e.valuable) {
                                            publishFileMedia(e.streamingTask, e.audioFile, publishURL);
                                        }
                                    }

                                });
                        }
                    } else {
                        publishFileMedia(e.streamingTask, e.audioFile, publishURL);
                    }

                    res = true;
                }
                break;
            }
        }
        return res;
    }

    /**
     * Requires an earlier startSpeak, since mAudioRecorder is only created there.
     */
    public void stopSpeak(int audioSessionNumber, boolean isOk) {
        mAudioRecorder.endCapture();

        // isOk true shows the Unkown state; false shows RecordFailure.
        AudioRecordIndicatorView.AudioRecordIndicatorState humanVoiceIndicatorState = isOk
            ? AudioRecordIndicatorView.AudioRecordIndicatorState.AudioRecordIndicator_Unkown
            : AudioRecordIndicatorView.AudioRecordIndicatorState.AudioRecordIndicator_RecordFailure;

        mIndicatorView.setAudioRecordIndicatorState(humanVoiceIndicatorState);

        // Find the audio session record
        Iterator<AudioMsgElement> it = mAudioMsgList.iterator();
        while (it.hasNext()) {
            AudioMsgElement e = it.next();
            if (e.audioSessionNumber == audioSessionNumber) {
                mStreamServiceHandler.sendRecorderStoppedSignal(e.streamingTask);
                // Later paths (live-stream failure, user-stop event) read this flag to decide
                // whether the file is still uploaded.
                e.valuable = isOk;
                if (!isOk && mAudioMsgDelegate != null) {
                    // publishURL is still null here if publishAudioMsg was never called for this
                    // session.
                    mAudioMsgDelegate.audioMsgMediaUploadDone(false, e.publishURL);
                }

                // No sample file means no live stream was started, so the recorded file is
                // uploaded now, but only when isOk is true.
                if (isOk && !RecorderUtil.hasAudioSample(mActivity)) {
                    publishFileMedia(e.streamingTask, e.audioFile, e.publishURL);
                }

                break;
            }
        }
    }

    /**
     * With a sample file it is streamed directly. Otherwise the recorded file is copied to the
     * sample name first, and the upload starts only if the copy succeeds and the copy is
     * non-empty; a copy reporting success with 0 bytes is reported to the delegate as a failure.
     */
    public void publishFileMedia(int streamingTask, String audioFile, String publishUrl) {
        if (RecorderUtil.hasAudioSample(mActivity)) {
            mStreamServiceHandler.startFileStreamingTaskAudio(streamingTask, publishUrl,
                UserPreference.getAccessToken(mActivity), Recorder.getAudioSampleFileName(mActivity));
        } else {
            File source = new File(audioFile);
            File target = new File(Recorder.getAudioSampleFileName(mActivity));
            if (RecorderUtil.copyFile(source, target) && target.length() > 0) {
                mStreamServiceHandler.startFileStreamingTaskAudio(streamingTask, publishUrl,
                    UserPreference.getAccessToken(mActivity), Recorder.getAudioSampleFileName(mActivity));
            } else {
                if (mAudioMsgDelegate != null) {
                    mAudioMsgDelegate.audioMsgMediaUploadDone(false, publishUrl);
                }
            }
        }
    }

    private static class AudioMsgElement {
        int audioSessionNumber;
        int streamingTask;
        boolean valuable;
        String publishURL;
        String audioFile;
    }

    @Override
    public void streamingEventUpdate(int event, int taskId, int eventDetail, String eventMsg, Object eventInfo) {
        // Only task-done events are handled; every other event type is ignored.
        if (event == StreamServiceHandler.kEventType_StreamingTaskDone) {
            if (eventDetail == StreamServiceHandler.kEventTaskDoneResult_UserStopped) {
                // Publish the recorded file if the message is still wanted
                for (AudioMsgElement e : mAudioMsgList) {
                    if (e.streamingTask == taskId) {
                        if (e.valuable) {
                            publishFileMedia(e.streamingTask, e.audioFile, e.publishURL);
                            // Returning here skips the delegate report and leaves the element in
                            // the list, because the file upload just started is a new piece of
                            // work for the same task.
                            return;
                        }
                        break;
                    }
                }
            }

            if (mAudioMsgDelegate != null) {
                // A user stop counts as success alongside Success; eventMsg is passed as the URL
                // argument.
                boolean succeeded = eventDetail == StreamServiceHandler.kEventTaskDoneResult_Success || eventDetail == StreamServiceHandler.kEventTaskDoneResult_UserStopped;
                mAudioMsgDelegate.audioMsgMediaUploadDone(succeeded, eventMsg);
            }

            // Find the audio session record and drop it
            Iterator<AudioMsgElement> it = mAudioMsgList.iterator();
            while (it.hasNext()) {
                AudioMsgElement e = it.next();
                if (e.streamingTask == taskId) {
                    // Dropping the element means later lookups by this session number find
                    // nothing.
                    it.remove();
                    break;
                }
            }
        }
    }
}
