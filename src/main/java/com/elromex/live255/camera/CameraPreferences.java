package com.elromex.live255.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

@SuppressWarnings("deprecation")
public class CameraPreferences {
	/*--- Camera ID ---*/
	private static final String KEY_CAMERA_ID = "pref_camera_id_key";
	
	/*--- Video Frame Rate ---*/
	private static final String KEY_BACK_CAMERA_RECORDING_VIDEO_FRAME_RATE = "pref_back_camera_video_frame_rate";
	private static final String KEY_FRONT_CAMERA_RECORDING_VIDEO_FRAME_RATE = "pref_front_camera_video_frame_rate";
	private static final String KEY_BACK_CAMERA_AVERAGE_VIDEO_FRAME_RATE = "pref_back_camera_average_video_frame_rate";
	private static final String KEY_FRONT_CAMERA_AVERAGE_VIDEO_FRAME_RATE = "pref_front_camera_average_video_frame_rate";
	private static final String KEY_BACK_CAMERA_AVERAGE_VIDEO_FRAME_RATE_DIVISOR = "pref_back_camera_average_video_frame_rate_divisor";
	private static final String KEY_FRONT_CAMERA_AVERAGE_VIDEO_FRAME_RATE_DIVISOR = "pref_front_camera_average_video_frame_rate_divisor";
	
	/**
	 * All keys live in the app's default shared preferences file.
	 */
	private static SharedPreferences getPreference(final Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c);
	}
	
	private static int getInt(final Context c, final String key, final int default_value) {
		return getPreference(c).getInt(key, default_value);
	}
	
	private static void putInt(final Context c, final String key, final int value) {
		final SharedPreferences.Editor ed = getPreference(c).edit();
		ed.putInt(key, value);
		// commit() writes synchronously and blocks the caller until stored.
		ed.commit();
	}
	
	/**
	 * Write preferred camera id.
	 * @param camera_id
	 */
	public static void writePreferredCameraId(final Context c, final int camera_id) {
		putInt(c, KEY_CAMERA_ID, camera_id);
	}
	
	/**
	 * Read preferred camera id.
	 */
	public static int readPreferredCameraId(final Context c) {
		// Defaults to camera id 0 when nothing was written.
		return getInt(c, KEY_CAMERA_ID, 0);
	}
	
	/**
	 * Write a recording video frame rate.
	 * @param back_camera
	 * @param value
	 */
	public static void writeRecordingVideoFrameRate(final Context c, final boolean back_camera, final int value) {
		final String key = back_camera ? KEY_BACK_CAMERA_RECORDING_VIDEO_FRAME_RATE 
				: KEY_FRONT_CAMERA_RECORDING_VIDEO_FRAME_RATE;
		putInt(c, key, value);
	}
	
	/**
	 * Read a recording video frame rate.
	 * @param back_camera
	 * @param default_value
	 */
	public static int readRecordingVideoFrameRate(final Context c, final boolean back_camera, final int default_value) {
		final String key = back_camera ? KEY_BACK_CAMERA_RECORDING_VIDEO_FRAME_RATE 
				: KEY_FRONT_CAMERA_RECORDING_VIDEO_FRAME_RATE;
		return getInt(c, key, default_value);
	}
	
	/**
	 * Write an Average video frame rate.
	 * @param back_camera
	 * @param value
	 * @param recorded stored as the average video frame rate divisor.
	 */
	public static void writeAverageVideoFrameRate(
			final Context c, final boolean back_camera, final int value, final int recorded) {
		// Rate and divisor are written with two separate commits, so they are not stored
		// atomically.
		if(back_camera) {
			putInt(c, KEY_BACK_CAMERA_AVERAGE_VIDEO_FRAME_RATE, value);
			putInt(c, KEY_BACK_CAMERA_AVERAGE_VIDEO_FRAME_RATE_DIVISOR, recorded);
		} else {
			putInt(c, KEY_FRONT_CAMERA_AVERAGE_VIDEO_FRAME_RATE, value);
			putInt(c, KEY_FRONT_CAMERA_AVERAGE_VIDEO_FRAME_RATE_DIVISOR, recorded);
		}
	}
	
	/**
	 * Read an Average video frame rate.
	 * @param back_camera
	 */
	public static int readAverageVideoFrameRate(final Context c, final boolean back_camera) {
		final String key = back_camera ? KEY_BACK_CAMERA_AVERAGE_VIDEO_FRAME_RATE 
				: KEY_FRONT_CAMERA_AVERAGE_VIDEO_FRAME_RATE;
		// Returns 0 when unset; readers dividing by the divisor must handle its 0 default too.
		return getInt(c, key, 0);
	}
	
	/**
	 * Read an Average video frame rate divisor.
	 * @param back_camera
	 */
	public static int readAverageVideoFrameRateDivisor(final Context c, final boolean back_camera) {
		final String key = back_camera ? KEY_BACK_CAMERA_AVERAGE_VIDEO_FRAME_RATE_DIVISOR 
				: KEY_FRONT_CAMERA_AVERAGE_VIDEO_FRAME_RATE_DIVISOR;
		return getInt(c, key, 0);
	}

}
