/*
 * Runs one recording session tied to camera capture, though only audio goes through a
 * MediaRecorder here. beginCapture picks a video file name, prefixed BV or FV for the back or
 * front camera, and an audio file name. It then records mono AAC microphone audio into the audio
 * file until endCapture stops the recorder and closes the file. The video name and its .jpg
 * thumbnail name are only handed out to callers, and the camera and surface are only checked for
 * null.
 */
package com.elromex.live255.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.SurfaceHolder;

import com.elromex.live255.R;
import com.elromex.live255.camera.CameraPreferences;
import com.elromex.live255.preference.UserPreference;
import com.elromex.live255.utils.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Recorder {
	private static final String TAG = Recorder.class.getSimpleName();

	public static final String MEDIA_TYPE_VIDEO = "video";
	public static final String MEDIA_TYPE_AUDIO = "audio";
	public static final String MEDIA_TYPE_CONTAINER = "mp4";

	private MediaRecorder mAudioRecorder;
	
	private FileOutputStream mAudioStorage;

	private String mVideoFilename;

	private String mAudioFilename;

	private Activity mActivity;
	
	public static class MediaRecordingProfile {
		public static final int videoBitRate = 350000;
		public static final int audioEncodingBitRate = 32000;
		public static final int audioSamplingRate = 8000;

		/**
		 * The encoding rate of 10 fps is fixed and separate from the per-camera preview rate read
		 * from preferences.
		 */
		private static final int kVideoEncodingFrameRate = 10;
		private static final int kVideoFrameRate_15fps = 15;
		private static final int kVideoFrameRate_30fps = 30;
		public static final int VIDEO_PREVIEW_FRAME_WIDTH = 640;
		public static final int VIDEO_PREVIEW_FRAME_HEIGHT = 480;
		
		public static final int outputVideoFrameWidth = 640;
		public static final int outputVideoFrameHeight = 480;
		
		public static int getPreviewVideoFrameRate(Context context, boolean isBackCamera) {
			return CameraPreferences.readRecordingVideoFrameRate(context, isBackCamera, kVideoFrameRate_30fps);
		}
		
		public static void setPreviewVideoFrameRate(Context context, boolean isBackCamera, int videoFrameRate) {
			CameraPreferences.writeRecordingVideoFrameRate(context,isBackCamera, videoFrameRate);
		}
		
		public static int getVideoEncodingFrameRate() {
			return kVideoEncodingFrameRate;
		}
	}

	/**
	 * Fixed names under the storage root, independent of user and time.
	 */
	static public String getVideoSampleFileName(Context c) {
		return StorageUtils.getRootDirectory(c) +  "/" + "sample_video.mp4";
	}
	
	static public String getAudioSampleFileName(Context c) {
		return StorageUtils.getRootDirectory(c) + "/" + "sample_audio.mp4";
	}
	
	public Recorder(Activity activity) {
		mActivity =  activity;
	}

	public String getVideoThumbnailFileName() {
		// Appends to the full name, so x.mp4 gives x.mp4.jpg; the result is null before the first
		// capture.
		return mVideoFilename == null ? null : mVideoFilename + ".jpg";
	}

	public String getVideoFileName() {
		return mVideoFilename;
	}

	public String getAudioFileName() {
		return mAudioFilename;
	}
	
	/**
	 * Moves the current audio file to the fixed sample path; nothing happens if no capture has run
	 * or the file is gone.
	 */
	public void generateMediaSampleFile() {
		if (mAudioFilename != null) {
			File file = new File(mAudioFilename);
			if (file.exists()) {
				file.renameTo(new File(getAudioSampleFileName(mActivity)));
			}
		}
	}

	/**
	 * Returns false without touching state when the camera or surface holder is null. Errors from
	 * initializeRecorder are outside the try and reach the caller. Music is paused only after the
	 * recorder is prepared.
	 */
	public boolean beginCapture(Camera cameraDevice,
			boolean isBackCamera, int displayOrientation,
			SurfaceHolder surfaceHolder) {
		boolean success = false;
		if (cameraDevice != null) {
			if (surfaceHolder == null) {
				Log.v(TAG, "Surface holder is null. Wait for surface changed.");
			} else {
				initializeRecorder(cameraDevice, isBackCamera, displayOrientation,
						surfaceHolder);
				pauseAudioPlayback();
				try {
					mAudioRecorder.start();
					success = true;
				} catch (RuntimeException exception) {
					Log.e(TAG, "Could not start media recorder. ", exception);
					// On a failed start, the sample files are removed and the stored frame rate is
					// flipped. The recorder and stream are both released here, so a later
					// endCapture finds a null recorder and does nothing.
					RecorderUtil.removeSampleFiles(mActivity);
					switchVideoFrameRateOnFailure(mActivity, isBackCamera);
					mAudioRecorder.reset();
					mAudioRecorder.release();
					mAudioRecorder = null;
					try {
						mAudioStorage.close();
					} catch (IOException e) {
						Log.e(TAG, "close audio storage failed");
					}
					mAudioStorage = null;
				}
			}
		}
		return success;
	}

	private void initializeRecorder(Camera cameraDevice,
			boolean isBackCamera, int displayOrientation,
			SurfaceHolder surfaceHolder) {
		try {
			String videoFilePreName = isBackCamera ? "BV" : "FV";
			// Each createPath call reads the clock itself, so the two names may carry different
			// times if the formatted time changes between calls. This createPath does not create
			// the root directory, so it must already exist or the stream constructor throws
			// FileNotFoundException.
			mVideoFilename = createPath(videoFilePreName, MEDIA_TYPE_CONTAINER);
			mAudioFilename = createPath("A", MEDIA_TYPE_CONTAINER);
			
			//create audio file
			mAudioStorage = new FileOutputStream(mAudioFilename);
			mAudioRecorder = new MediaRecorder();
			mAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mAudioRecorder.setOutputFile(mAudioStorage.getFD());
			
			mAudioRecorder.setAudioChannels(1);
			mAudioRecorder.setAudioSamplingRate(MediaRecordingProfile.audioSamplingRate);
			mAudioRecorder.setAudioEncodingBitRate(MediaRecordingProfile.audioEncodingBitRate);
			mAudioRecorder.prepare();
		} catch (IOException exception) {
			Log.e(TAG, "prepare failed for " + mVideoFilename, exception);
			mAudioRecorder.reset();
			mAudioRecorder.release();
			throw new RuntimeException(exception);
		}
	}

	public void endCapture() {
		// The stream is closed only inside this branch, so it is left alone when no recorder is
		// active.
		if (mAudioRecorder != null) {
			stopRecording(mAudioRecorder);
			mAudioRecorder = null;
			
			if (mAudioStorage != null) {
				try {
					mAudioStorage.close();
					mAudioStorage = null;
				} catch (IOException e) {
					Log.e(TAG, "close audio storage failed");
				}			
			}
		}
	}
	
	// toggles the stored preview frame rate between 15 and 30 fps
	private void switchVideoFrameRateOnFailure(Context context,
			boolean isBackCamera) {
		int currentFrameRate = MediaRecordingProfile.getPreviewVideoFrameRate(
				mActivity, isBackCamera);
		// A stored value other than 15 or 30 maps to 45 minus it, for example 10 becomes 35.
		int newFrameRate = 45 - currentFrameRate;
		MediaRecordingProfile.setPreviewVideoFrameRate(mActivity, isBackCamera,
				newFrameRate);
	}

	private void stopRecording(MediaRecorder recorder) {
		recorder.setOnErrorListener(null);
		recorder.setOnInfoListener(null);
		try {
			// stop() throws when nothing valid was recorded; catching it lets reset and release
			// run regardless.
			recorder.stop();
		} catch (RuntimeException e) {
			Log.e(TAG, "stop fail: " + e.getMessage());
		}

		recorder.reset();
		recorder.release();
	}

	private void pauseAudioPlayback() {
		Intent i = new Intent("com.android.music.musicservicecommand");
		i.putExtra("command", "pause");
		mActivity.sendBroadcast(i);
	}

	private String createName(long dateTaken) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				mActivity.getString(R.string.video_file_name_format));

		return dateFormat.format(new Date(dateTaken));
	}

	private String createPath(String modifier, String extension) {
		String uid = UserPreference.getUserId(mActivity);
		long dateTaken = System.currentTimeMillis();
		String title = createName(dateTaken);
		// With user id 7 and the back camera, the video name is 7_, then the formatted time, then
		// BV.mp4.
		String filename = uid + "_" + title + modifier + "." + extension;
		return StorageUtils.getRootDirectory(mActivity) + "/" + filename;
	}
}
