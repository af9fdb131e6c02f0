/*
 * Records mono AAC microphone audio into an MPEG-4 file in the storage root, named from the user
 * id and the current time. beginCapture pauses music playback, builds and prepares a MediaRecorder
 * that writes through an open file stream, then starts it. endCapture stops and releases the
 * recorder and closes the stream. The recorder and stream fields carry state between these two
 * calls, so endCapture is what frees them after each beginCapture.
 */
package com.elromex.live255.recorder;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.util.Log;

import com.elromex.live255.R;
import com.elromex.live255.preference.UserPreference;
import com.elromex.live255.utils.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AudioRecorder {	
	private static final String TAG = AudioRecorder.class.getSimpleName();

	public static final String MEDIA_TYPE_AUDIO = "audio";
	public static final String MEDIA_TYPE_CONTAINER = "mp4";

	private MediaRecorder mAudioRecorder;
	
	private FileOutputStream mAudioStore;

	private String mAudioFilename;

	private Activity mActivity;
	
	/**
	 * At 32000 bits per second, the encoded audio grows by about 4000 bytes per second (about
	 * 240000 bytes per minute), sampled at 8000 Hz.
	 */
	public static class MediaRecordingProfile {
		public static final int audioEncodingBitRate = 32000;
		public static final int audioSamplingRate = 8000;
	}
	
	public AudioRecorder(Activity activity) {
		mActivity =  activity;
	}

	public String getAudioFileName() {
		return mAudioFilename;
	}

	/**
	 * Returns true only if start() succeeds; an exception from initializeRecorder is outside the
	 * try and reaches the caller.
	 */
	public boolean beginCapture() {
		boolean success = false;
		pauseAudioPlayback();
		initializeRecorder();
		try {
			mAudioRecorder.start();
			success = true;
		} catch (RuntimeException exception) {
			Log.e(TAG, "Could not start media recorder. ",
					exception);
			mAudioRecorder.reset();
			mAudioRecorder.release();
			// A null recorder makes endCapture skip stopping; the file stream is still open here
			// and is closed by endCapture.
			mAudioRecorder = null;
		}
		return success;
	}

	private void initializeRecorder() {
		try {	
			mAudioFilename = createPath("A", MEDIA_TYPE_CONTAINER);
			mAudioStore = new FileOutputStream(mAudioFilename);
			
			mAudioRecorder = new MediaRecorder();
			// MediaRecorder needs this order: source, then output format, then encoder and output
			// file, with prepare() last.
			mAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			// The recorder writes through the stream's descriptor, so the stream stays open until
			// endCapture has released the recorder.
			mAudioRecorder.setOutputFile(mAudioStore.getFD());
			
			mAudioRecorder.setAudioChannels(1);
			mAudioRecorder.setAudioSamplingRate(MediaRecordingProfile.audioSamplingRate);
			mAudioRecorder.setAudioEncodingBitRate(MediaRecordingProfile.audioEncodingBitRate);
			
			mAudioRecorder.prepare();
		} catch (IOException exception) {
			mAudioRecorder.reset();
			mAudioRecorder.release();
			throw new RuntimeException(exception);
		}
	}

	/**
	 * After a failed beginCapture the recorder is already released, so only the audio file is
	 * closed.
	 */
	public void endCapture() {
		if (mAudioRecorder != null) {
			stopRecording(mAudioRecorder, mAudioFilename);
		}
		mAudioRecorder = null;

		if (mAudioStore != null) {
			try {
				mAudioStore.close();
				mAudioStore = null;
			} catch (IOException e) {
				Log.e(TAG, "close audio store failed");
			}			
		}
	}

	private void stopRecording(MediaRecorder recorder, String filename) {
		recorder.setOnErrorListener(null);
		recorder.setOnInfoListener(null);
		try {
			// stop() throws a RuntimeException when no valid data was recorded, for example right
			// after start; it is caught so reset and release still run.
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
		Date date = new Date(dateTaken);
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				mActivity.getString(R.string.video_file_name_format));

		return dateFormat.format(date);
	}

	private String createPath(String modifier, String extension) {
		String uid = UserPreference.getUserId(mActivity);
		long dateTaken = System.currentTimeMillis();
		String title = createName(dateTaken);
		// With user id 42 and modifier "A", the name is 42_ followed by the formatted time, then
		// A.mp4.
		String filename = uid + "_" + title + modifier + "." + extension;
		String filePath = StorageUtils.getRootDirectory(mActivity) + "/" + filename;
		File camera = new File(StorageUtils.getRootDirectory(mActivity));
		if (!camera.exists()) {
			camera.mkdirs();
		}

		return filePath;
	}
}
