/*
 * Drives a camera screen that records video on the device while streaming it live to a media
 * server, either as a broadcast or as a video inside a chat conversation. The lifecycle methods
 * open and release the camera, the surface callbacks start the preview once a surface exists, and
 * a main-thread handler runs delayed work such as orientation setup, the recording clock, feedback
 * polling and button re-enabling. One capture button records a short sample when none exists yet,
 * then starts and stops real recordings. On start, a preview frame becomes the thumbnail, encoding
 * begins and the streaming service creates a task; the server publish call then returns the upload
 * target that starts the live transfer. A session counter lets late server replies from a stopped
 * recording be dropped, and two button layouts, one per orientation, are kept in step through the
 * publish fields.
 */
package com.elromex.live255.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.elromex.libbridge.CacheStore;
import com.elromex.libbridge.StreamServiceHandler;
import com.elromex.libbridge.StreamServiceHandler.StreamingCallback;
import com.elromex.libbridge.StreamServiceHandler.StreamingObserver;
import com.elromex.live255.PLTAppConstants.MediaSource;
import com.elromex.live255.PlatoApplication;
import com.elromex.live255.R;
import com.elromex.live255.activity.ActivityKeyEventDelegate;
import com.elromex.live255.activity.ManagerConversationParticipantActivity;
import com.elromex.live255.api.APIErrorHandler;
import com.elromex.live255.api.BroadcastAPIClient;
import com.elromex.live255.api.MessageAPIClient;
import com.elromex.live255.api.ResponseHandler;
import com.elromex.live255.api.UserAPIClient;
import com.elromex.live255.camera.CameraDisabledException;
import com.elromex.live255.camera.CameraErrorCallback;
import com.elromex.live255.camera.CameraHardwareException;
import com.elromex.live255.camera.CameraHolder;
import com.elromex.live255.camera.CameraPreferences;
import com.elromex.live255.camera.CameraUtil;
import com.elromex.live255.camera.CaptureButton;
import com.elromex.live255.camera.CaptureButton.OnCaptureButtonListener;
import com.elromex.live255.camera.PreviewFrameLayout;
import com.elromex.live255.camera.VideoFrameHandler;
import com.elromex.live255.camera.ui.PrivacyOptionsDialog;
import com.elromex.live255.camera.ui.RealtimeFeedbackDialog;
import com.elromex.live255.camera.ui.RotateImageView;
import com.elromex.live255.model.PLTBroadcast;
import com.elromex.live255.model.PLTConversation;
import com.elromex.live255.model.PLTMessage;
import com.elromex.live255.preference.GlobalPreference;
import com.elromex.live255.preference.UserPreference;
import com.elromex.live255.recorder.Recorder;
import com.elromex.live255.recorder.Recorder.MediaRecordingProfile;
import com.elromex.live255.recorder.RecorderUtil;
import com.elromex.live255.share.ShareDialog;
import com.elromex.live255.share.ShareHelper;
import com.elromex.live255.task.ShareWeiboStatusTask;
import com.elromex.live255.utils.ConversationUtils;
import com.elromex.live255.utils.ImageUtil;
import com.elromex.live255.utils.Json;
import com.elromex.live255.utils.MediaFileCombiner;
import com.elromex.live255.utils.SmsUtils;
import com.elromex.live255.utils.StorageUtils;
import com.elromex.live255.utils.UIUtilities;
import com.elromex.live255.widget.ContactDialog;
import com.elromex.live255.widget.ContactDialog.OnSendButtonClickListener;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * One object serves as the preview surface callback, the touch listener for focus, the capture
 * button listener, the key-event delegate and the streaming observer; the observer link is made in
 * onCreate and removed in onDestroy.
 */
public class CameraFragment extends Fragment implements SurfaceHolder.Callback, View.OnTouchListener, OnCaptureButtonListener, ActivityKeyEventDelegate, StreamingObserver {

	/**
	 * Intent extra keys read in onActivityCreated and written back by setExtraObject when the
	 * activity relaunches itself for a camera switch.
	 */
	public static final String EXTRA_MEDIASOURCE = "com.elromex.live255.fragment.CameraFragment.mediasource";
	public static final String EXTRA_PUBLISH_OBJECT = "com.elromex.live255.fragment.CameraFragment.publish.object";
	public static final String EXTRA_FIRST_SHOW_PRIVACYOPTIONSDIALOG = "com.elromex.live255.fragment.CameraFragment.show.privacyoptionsdialog";
	public static final String EXTRA_PUBLISH_VIDEO_TITLE = "com.elromex.live255.fragment.CameraFragment.videoTitle";

	private static final String TAG = CameraFragment.class.getSimpleName();
	/**
	 * Milliseconds before the capture button is enabled again after each start or stop, so a quick
	 * second tap cannot toggle the recording straight back.
	 */
	private static final long CAPTURE_BUTTON_TIMEOUT = 500;
	/**
	 * Used as the code of a handler message that clears the keep-screen-on flag, and multiplied by
	 * 1000 in executeMediaSampling to give a 3000 ms sampling run.
	 */
	private static final int CLEAR_SCREEN_DELAY = 3;
	/**
	 * Handler message codes; each value is matched by a case in MainHandler.handleMessage, so the
	 * codes must stay distinct.
	 */
	private static final int ENABLE_CAPTURE_BUTTON = 6;
	private static final int ENABLE_SHARE_BUTTON = 8;
	private static final int UPDATE_RECORD_TIME = 5;
	private static final int INIT_PREVIEW_ORIENTATION = 1;

	/**
	 * Child indices in the left and right ViewSwitchers: the left shows cancel (0) when idle and
	 * comment (1) while recording, the right shows privacy (0) or share (1).
	 */
	private static int CAMERA_BUTTON_BAR_LEFT_CHILD_CANCEL = 0;
	private static int CAMERA_BUTTON_BAR_LEFT_CHILD_COMMENT = 1;
	private static int CAMERA_BUTTON_BAR_RIGHT_CHILD_PRIVACY = 0;
	private static int CAMERA_BUTTON_BAR_RIGHT_CHILD_SHARE = 1;

	private static final int UPDATE_FEEDBACK_BUTTON_STATUS = 7;
	/**
	 * Feedback is polled every 10000 ms while a recording runs.
	 */
	private static final long UPDATE_FEEDBACK_BUTTON_STATUS_INTERVAL = 1000 * 10;
	/**
	 * 1000 * 60 * 60 = 3,600,000 ms, one hour; each press of the continue button in the timeout
	 * dialog pushes the limit back by another hour.
	 */
	private static final long RECORDING_TIMEOUT_MS = 1000 * 60 * 60;

	/**
	 * Local broadcast actions sent after a chat video is published; the extras carry the new
	 * message and, for a conversation's first video, the conversation that has just been given its
	 * pid.
	 */
	public static final String BROADCAST_CAMERA_NEW_BIG_VIDEO = "com.elromex.android.CameraFragment.new.big.video";
	public static final String BROADCAST_CAMERA_NEW_BIG_VIDEO_EXTRA = "com.elromex.android.CameraFragment.new.big.video.extra";

	public static final String BROADCAST_CAMERA_NEW_CONVERSATION = "com.elromex.android.sync.CameraFragment.new.conversation";
	public static final String BROADCAST_CAMERA_NEW_CONVERSATION_EXTRA = "com.elromex.android.sync.CameraFragment.new.conversation.extra";

	/**
	 * Use this extra to point out the virtual uid
	 */
	public static final String EXTRA_VIRTUAL_UID = "com.elromex.live255.activity.CameraFragment.EXTRA_VIRTUAL_UID";

	/**
	 * Values of CameraUtil.getDisplayRotation that lockScreenOrientation maps to landscape and
	 * reverse landscape; any other value locks portrait.
	 */
	private static final int DISPLAY_ORIENTATION_LANDSCAPE_LEFT = 90;
	private static final int DISPLAY_ORIENTATION_LANDSCAPE_RIGHT = 270;
	/**
	 * Request code for the participant screen opened from showPrivacyOptions; onActivityResult
	 * passes every result straight to the superclass.
	 */
	private static final int MANAGER_CONVERSATION = 103;

	/**
	 * Id of the open camera, read from CameraPreferences in onActivityCreated; it changes only
	 * when the activity is relaunched for a camera switch.
	 */
	private int mCameraId;
	private Recorder mRecorder;
	private boolean mPreviewing = false;
	/**
	 * True from a successful beginCapture until stopMediaRecording, for sampling runs as well as
	 * real recordings; most button layout and timer decisions branch on it.
	 */
	private boolean mMediaRecorderRecording = false;
	private StreamServiceHandler mStreamingServiceHandler;
	/**
	 * Task id handed back by the streaming service in newLiveStreamingTask's success callback;
	 * streamingEventUpdate ignores events for any other task.
	 */
	private int mStreamingTask;
	/**
	 * Incremented each time a stream stops. Every publish request captures the value current at
	 * its start and acts on its reply only if the value still matches, so a reply arriving after
	 * that recording stopped is dropped.
	 */
	private int mStreamingSessionCount = 1;
	private PLTBroadcast mPLTBroadcast;
	private PLTConversation mPLTConversation;
	private boolean mFirstNeedShowPrivacyOptionsDialog = false;
	private String mPublishVideoTitle = ""; // 记录video title

	private ShareDialog mShareDialog;
	private ContactDialog mContactDialog;
	/**
	 * Read from EXTRA_VIRTUAL_UID in handleIntent and 0 when absent; a positive value forces
	 * public privacy and turns the privacy button into a no-op.
	 */
	private int mVirtualUid;
	/**
	 * Set on tablets, where landscape is fixed for good and lockScreenOrientation and
	 * unlockScreenOrientation leave the orientation alone.
	 */
	private boolean mDisableScreenRotate = false;
	private PrivacyOptionsDialog mPrivacyOptionsDialog;
	private MediaSource mMediaSource;
	private RealtimeFeedbackDialog mFeedbackDialog;
	private final Handler mHandler = new MainHandler();
	private Camera mCameraDevice;
	private final CameraErrorCallback mErrorCallback = new CameraErrorCallback();
	private MyOrientationEventListener mOrientationListener;
	/**
	 * Last rounded device orientation in degrees from MyOrientationEventListener; while it is
	 * ORIENTATION_UNKNOWN, getRotationDegree returns 0.
	 */
	private int mOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
	/**
	 * Set in surfaceChanged and cleared in surfaceDestroyed; startPreview does nothing while it is
	 * null.
	 */
	private SurfaceHolder mSurfaceHolder;

	private Dialog mRecordingTimeoutDialog;
	private ProgressDialog mSamplingProgressDialog;
	/**
	 * Pending runnable that ends a sampling run; a non-null value means sampling is in progress,
	 * which onPause uses to cancel it.
	 */
	private Runnable mFinishSamplingTask;
	/**
	 * Uptime at which the current capture began, the base of the elapsed time shown and checked
	 * against the timeout.
	 */
	private long mRecordingStartTime;
	/**
	 * Elapsed milliseconds at which the timeout dialog next appears; reset to one hour before each
	 * recording.
	 */
	private long mNextRecordingTimeoutMS;

	/**
	 * On tablets, fixes the activity to landscape and sets mDisableScreenRotate so that the later
	 * lock and unlock calls keep that fixed orientation.
	 */
	private void initializeCapabilities() {
		PlatoApplication application = (PlatoApplication) this.getActivity().getApplication();
		if (application.isTablet()) {
			mDisableScreenRotate = true;
			this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	/**
	 * Keeps the preview frame at the shape of the 640x480 preview size: 4:3 in landscape, and 3:4
	 * in portrait, where the frame is taller than wide.
	 */
	private void resizePreviewFrameLayout() {
		PreviewFrameLayout frame = (PreviewFrameLayout) this.getView().findViewById(R.id.frame);
		int orientaion = this.getResources().getConfiguration().orientation;
		if (orientaion == Configuration.ORIENTATION_LANDSCAPE) {
			frame.setAspectRatio(4.0 / 3);
		} else {
			frame.setAspectRatio(3.0 / 4);
		}
	}

	/**
	 * Runs from the INIT_PREVIEW_ORIENTATION message after a preview starts. The first call, or
	 * the first after onStop dropped the listener, installs touch-to-focus and creates the
	 * orientation listener; later calls only re-apply the camera display orientation. Either way
	 * the listener is enabled again, matching the disable in onPause.
	 */
	private void initPreviewOrientation() {

		resizePreviewFrameLayout();

		if (mOrientationListener == null) {
			this.getActivity().findViewById(R.id.camera_preview).setOnTouchListener(this);
			mOrientationListener = new MyOrientationEventListener(this.getActivity());
		} else {
			setDisplayOrientation();
		}

		mOrientationListener.enable();
	}

	/**
	 * Called from closeCamera so that a torch turned on with the flash button does not stay lit
	 * once the camera is handed back.
	 */
	private void turnOffFlash() {
		if (mCameraDevice != null) {
			Parameters param = mCameraDevice.getParameters();
			if (param.getFlashMode() != null && param.getFlashMode() != Parameters.FLASH_MODE_OFF) {
				param.setFlashMode(Parameters.FLASH_MODE_OFF);
				mCameraDevice.setParameters(param);
			}
		}

	}

	/**
	 * Turns the flash off, locks the camera, releases it through CameraHolder and drops the error
	 * callback and the reference. A null mCameraDevice is what startPreview and onResume check
	 * before opening it again, and a second call does nothing.
	 */
	private void closeCamera() {
		if (mCameraDevice != null) {

			turnOffFlash();

			mCameraDevice.lock();
			CameraHolder.instance().release();
			mCameraDevice.setErrorCallback(null);
			mCameraDevice = null;

		}
	}

	/**
	 * A null list, which Camera.Parameters returns when a feature is not offered, counts as not
	 * supported.
	 */
	private static boolean isSupported(String value, List<String> supported) {
		return supported == null ? false : supported.indexOf(value) >= 0;
	}

	/**
	 * Builds preview size, frame rate, focus mode and format into one Parameters object and
	 * applies them in a single call. If the driver rejects them, finishing the activity is posted
	 * to the handler instead of being done inside this call. Needs an open camera.
	 */
	private void setCameraParameters() {
		Parameters parameters = mCameraDevice.getParameters();
		setPreviewSize(parameters);
		setPreviewParameters(parameters);
		try {
			mCameraDevice.setParameters(parameters);
		} catch (RuntimeException e) {
			Log.e(TAG, "Failed to set parameters");
			mHandler.post(new Runnable() {
				public void run() {
					CameraFragment.this.getActivity().finish();
				}
			});
		}
	}

	/**
	 * Picks the highest preview frame rate the camera lists, so a list of [15, 24, 30] gives 30; a
	 * null list falls back to the recording profile's preview rate for the back or front camera in
	 * use.
	 */
	private void setPreviewParameters(Parameters parameters) {
		List<Integer> rates = parameters.getSupportedPreviewFrameRates();
		if (rates != null) {
			Integer max = Collections.max(rates);
			parameters.setPreviewFrameRate(max);
		} else {
			int videoFrameRate = Recorder.MediaRecordingProfile.getPreviewVideoFrameRate(this.getActivity(),
					mCameraId == CameraHolder.instance().getBackCameraId());

			parameters.setPreviewFrameRate(videoFrameRate);
		}

		// Continuous focusing for video, if supported
		if (isSupported(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, parameters.getSupportedFocusModes())) {
			parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		}
		parameters.setPreviewFormat(ImageFormat.NV21);
	}

	/**
	 * Fixed at 640x480, the same width and height onCaptureButtonClicked passes to createThumbnail
	 * with the preview frame, so the two must change together.
	 */
	private void setPreviewSize(Parameters parameters) {
		parameters.setPreviewSize(640, 480);
		resizePreviewFrameLayout();
	}

	/**
	 * Does nothing with no camera open or while recording; the degrees combine the current display
	 * rotation with the mounting of the camera mCameraId, as computed by CameraUtil.
	 */
	private void setDisplayOrientation() {
		if (mCameraDevice != null && !mMediaRecorderRecording) {
			int rotation = CameraUtil.getDisplayRotation(CameraFragment.this.getActivity());
			int degrees = CameraUtil.getDisplayOrientation(rotation, mCameraId);
			// On older api levels the preview is stopped while the display
			// orientation is changed.
			if (Build.VERSION.SDK_INT < 14) {
				// Below API 14 the display orientation is set with the preview stopped, so a
				// running preview is stopped and then restarted; a failed restart is only logged.
				if (!mPreviewing) {
					mCameraDevice.setDisplayOrientation(degrees);
				} else {
					mCameraDevice.stopPreview();
					mCameraDevice.setDisplayOrientation(degrees);
					try {
						mCameraDevice.startPreview();
					} catch (RuntimeException e) {
						Log.e(TAG, "Error setting display orientation");
					}
				}
			} else {
				mCameraDevice.setDisplayOrientation(degrees);
			}
		}
	}

	/**
	 * Called by the orientation listener with the device orientation plus the display rotation, so
	 * the flash and switch icons turn with the device while the screen layout stays put.
	 */
	private void setOrientationIndicator(int degree) {
		((RotateImageView) this.getView().findViewById(R.id.action_bar_camera_controls_flash_button))
				.setOrientation(degree, true);
		((RotateImageView) this.getView().findViewById(R.id.action_bar_camera_controls_switch_camera_button))
				.setOrientation(degree, true);
	}

	/**
	 * Any failure closes the camera and is rethrown unchecked, so the rest of the caller's setup
	 * never runs on a camera that has been released.
	 */
	private void setPreviewDisplay(SurfaceHolder holder) {

		try {
			mCameraDevice.setPreviewDisplay(holder);
		} catch (Throwable ex) {
			closeCamera();
			throw new RuntimeException("setPreviewDisplay failed");
		}

	}

	/**
	 * Without a surface it returns at once; surfaceChanged calls it again when the holder arrives.
	 * A closed camera is reopened, and when that fails an error is shown and the activity
	 * finishes. A running preview is stopped first because the display, orientation and parameters
	 * are set before the preview starts, and mPreviewing is set only after startPreview succeeds.
	 */
	private void startPreview() {

		if (mSurfaceHolder == null) {
			return;
		}

		if (mCameraDevice == null) {
			try {
				mCameraDevice = CameraUtil.openCamera(this.getActivity(), mCameraId);
			} catch (CameraHardwareException e) {
				CameraUtil.showErrorAndFinish(this.getActivity(), R.string.cannot_connect_camera);
				return;
			} catch (CameraDisabledException e) {
				CameraUtil.showErrorAndFinish(this.getActivity(), R.string.cannot_connect_camera);
				return;
			}
		}
		mCameraDevice.setErrorCallback(mErrorCallback);
		if (mPreviewing) {
			stopPreview();
		}
		setPreviewDisplay(mSurfaceHolder);
		setDisplayOrientation();
		setCameraParameters();
		try {
			mCameraDevice.startPreview();
		} catch (Throwable t) {
			closeCamera();
			t.printStackTrace();
			CameraUtil.showErrorAndFinish(this.getActivity(), R.string.cannot_connect_camera);
			return;
		}
		mPreviewing = true;
	}

	/**
	 * Clears mPreviewing even with no camera open, so the next startPreview sets everything up
	 * from the beginning.
	 */
	private void stopPreview() {
		if (mCameraDevice != null && mPreviewing) {
			mCameraDevice.stopPreview();
		}
		mPreviewing = false;
	}

	// 根据横竖屏切换，设置相应的界面
	private void setDisplayLayout() {
		// Exactly one of the two button layouts is visible; getDisplayLayout picks the same one
		// from the current configuration, and every button lookup goes through it.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.getView().findViewById(R.id.layer_fragment_camera_buttons_landscape).setVisibility(View.VISIBLE);
			this.getView().findViewById(R.id.layer_fragment_camera_buttons_portrait).setVisibility(View.GONE);
		} else {
			this.getView().findViewById(R.id.layer_fragment_camera_buttons_landscape).setVisibility(View.GONE);
			this.getView().findViewById(R.id.layer_fragment_camera_buttons_portrait).setVisibility(View.VISIBLE);
		}

		// 如果不是录制状态，并且不是chat，那么显示title输入框
		if (mMediaRecorderRecording || mMediaSource == MediaSource.kMediaSource_Chat) {
			this.getDisplayLayout().findViewById(R.id.layout_media_title_input).setVisibility(View.INVISIBLE);
		} else {
			this.getDisplayLayout().findViewById(R.id.layout_media_title_input).setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Both layouts get their listeners up front because both stay in the view tree and the visible
	 * one changes on rotation without being bound again.
	 */
	private void bindLayoutViewsForAllOrientations(final Parameters parameters) {
		bindLayoutViews(this.getView().findViewById(R.id.layer_fragment_camera_buttons_landscape), parameters);
		bindLayoutViews(this.getView().findViewById(R.id.layer_fragment_camera_buttons_portrait), parameters);

	}

	/**
	 * Binds one layout's buttons. The parameters only decide whether flash and camera switching
	 * are offered; the flash toggle reads live parameters each time it is clicked.
	 */
	private void bindLayoutViews(View layout, final Parameters parameters) {
		// Listen to onClick for capture button
		CaptureButton captureButton = (CaptureButton) layout.findViewById(R.id.fragment_camera_capture_button);
		captureButton.setOnCaptureButtonClickListener(this);

		// Listen to onClick for switch between cameras
		final View switchCameraButton = layout.findViewById(R.id.action_bar_camera_controls_switch_camera_button);
		// With a single camera the switch button is hidden and gets no listener.
		if (CameraHolder.instance().getNumberOfCameras() > 1) {
			switchCameraButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Disabled at once so that further taps cannot start more restarts;
					// onSharedPreferenceChanged relaunches the activity instead of enabling it
					// again.
					v.setEnabled(false);
					// Toggles between the two ids: with back 0 and front 1, a current id of 1
					// writes 0, and any other current id writes 1.
					int backCameraId = CameraHolder.instance().getBackCameraId();
					int frontCameraId = CameraHolder.instance().getFrontCameraId();
					CameraPreferences.writePreferredCameraId(CameraFragment.this.getActivity(),
							(mCameraId == frontCameraId) ? backCameraId : frontCameraId);
					// restart with the newly preferred camera
					CameraFragment.this.onSharedPreferenceChanged();
				}
			});
		} else {
			switchCameraButton.setVisibility(View.GONE);
		}

		// Handle the onClick event for flash button
		final View cameraFlashButton = layout.findViewById(R.id.action_bar_camera_controls_flash_button);
		// The supported list is captured once, at bind time, and reused by every click; with no
		// modes the flash button is hidden.
		final List<String> supportedFlashModes = parameters.getSupportedFlashModes();
		if (supportedFlashModes != null && supportedFlashModes.size() != 0) {
			cameraFlashButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The current parameters are read from the camera, so the toggle follows the
					// live flash mode.
					Parameters current = mCameraDevice.getParameters();
					String mode = current.getFlashMode();
					if (mode != null) {
						// Only off and torch alternate: off becomes torch, and any other current
						// mode, auto for example, becomes off.
						mode = (mode.equals(Parameters.FLASH_MODE_OFF)) ? Parameters.FLASH_MODE_TORCH
								: Parameters.FLASH_MODE_OFF;
						// The new mode is applied only if the camera lists it; the button's
						// activated state then shows whether the torch is on.
						if (isSupported(mode, supportedFlashModes)) {
							current.setFlashMode(mode);
							mCameraDevice.setParameters(current);
							v.setActivated(mode.equals(Parameters.FLASH_MODE_TORCH));
						}
					}
				}
			});
		} else {
			cameraFlashButton.setVisibility(View.GONE);
		}

		// Handle the onClick event for privacy button
		View privacyOptionButton = layout.findViewById(R.id.fragment_camera_privacy_option_button);
		privacyOptionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CameraFragment.this.showPrivacyOptions();
			}
		});

		// Handle the onClick event for cancel button
		View backButton = layout.findViewById(R.id.fragment_camera_cancel_button);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CameraFragment.this.getActivity().finish();
			}
		});

		// Handle the onClick event for comment button
		View commentButton = layout.findViewById(R.id.fragment_camera_comment_button);
		commentButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the unread-feedback marker that updateFeedbackButtonStatus sets while the
				// dialog is closed.
				v.setActivated(false);
				mFeedbackDialog.show();

				mFeedbackDialog.refresh();

			}
		});

		// Handle the onClick event for share button
		View shareButton = layout.findViewById(R.id.fragment_camera_share_button);
		shareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CameraFragment.this.showShareDialog();
			}
		});

		// Handle the onClick event for camera record layout
		View mediaUploadBar = layout.findViewById(R.id.layout_media_upload_progress);
		mediaUploadBar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UIUtilities.flipChildViews((ViewGroup) v);
			}
		});
	}

	/**
	 * Opens the preferred camera before anything else; on failure it shows an error, finishes and
	 * returns before any view is bound or any dialog is built, which is why onDestroy checks
	 * mFeedbackDialog for null. The camera's parameters then decide which controls are bound, and
	 * the intent extras fill the media source, the publish object, the privacy-dialog flag and the
	 * title before the layout is filled.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		try {
			mCameraId = CameraPreferences.readPreferredCameraId(this.getActivity());
			mCameraDevice = CameraUtil.openCamera(CameraFragment.this.getActivity(), mCameraId);
		} catch (CameraHardwareException e) {
			CameraUtil.showErrorAndFinish(this.getActivity(), R.string.cannot_connect_camera);
			e.printStackTrace();
			return;
		} catch (CameraDisabledException e) {
			CameraUtil.showErrorAndFinish(this.getActivity(), R.string.cannot_connect_camera);
			e.printStackTrace();
			return;
		}

		// 根据设备类型设置捕捉界面，平板固定横屏
		initializeCapabilities();

		// 为横竖屏两套布局绑定按钮事件
		Parameters parameters = mCameraDevice.getParameters();
		bindLayoutViewsForAllOrientations(parameters);

		// 根据横竖屏设置显示界面
		setDisplayLayout();

		// 读取传递的参数：media source、发布对象、是否显示隐私对话框以及视频标题
		if (this.getActivity().getIntent().hasExtra(EXTRA_MEDIASOURCE)) {
			// Read first because the type of the publish object below depends on it: a
			// conversation for chat, a broadcast otherwise.
			mMediaSource = (MediaSource) this.getActivity().getIntent().getExtras().get(EXTRA_MEDIASOURCE);
		}
		if (this.getActivity().getIntent().hasExtra(EXTRA_PUBLISH_OBJECT)) {
			if (mMediaSource == MediaSource.kMediaSource_Chat) {
				mPLTConversation = (PLTConversation) this.getActivity().getIntent().getExtras()
						.get(EXTRA_PUBLISH_OBJECT);
			} else {
				mPLTBroadcast = (PLTBroadcast) this.getActivity().getIntent().getExtras().get(EXTRA_PUBLISH_OBJECT);
			}
		}
		if (this.getActivity().getIntent().hasExtra(EXTRA_FIRST_SHOW_PRIVACYOPTIONSDIALOG)) {
			mFirstNeedShowPrivacyOptionsDialog = this.getActivity().getIntent().getExtras()
					.getBoolean(EXTRA_FIRST_SHOW_PRIVACYOPTIONSDIALOG);
		}
		if (this.getActivity().getIntent().hasExtra(EXTRA_PUBLISH_VIDEO_TITLE)) {
			mPublishVideoTitle = this.getActivity().getIntent().getExtras().getString(EXTRA_PUBLISH_VIDEO_TITLE);
		}

		// Fills the visible layout's title box from mPublishVideoTitle and its privacy icons from
		// the publish object.
		applyDataToLayout(getDisplayLayout());

		// 根据media source，设置隐私对话框的初始状态
		boolean autoUpload;
		// Chat is always private, and a broadcast that is not open to everyone also starts
		// private; the flag seeds the dialog's initial state.
		if (mMediaSource == MediaSource.kMediaSource_Chat) {
			autoUpload = true;
		} else {
			if (!mPLTBroadcast.allowsEveryone()) {
				// 如果broadcast不允许所有人可见
				autoUpload = true;
			} else {
				autoUpload = false;
			}
		}
		mPrivacyOptionsDialog = new PrivacyOptionsDialog(this.getActivity(), autoUpload);
		mPrivacyOptionsDialog
				.setOnPrivacyOptionClickListener(new PrivacyOptionsDialog.OnPrivacyOptionClickedListener() {
					@Override
					public void onPrivacyOptionClicked(boolean isPrivacyOptionClicked) {
						// Only broadcasts follow the dialog's choice in their icons; a chat stays
						// private whatever is chosen.
						if (mMediaSource == MediaSource.kMediaSource_Broadcast) {
							updatePrivacyUI(isPrivacyOptionClicked);
						}
					}
				});

		// Chat forces private and a virtual uid forces public; a real user's broadcast keeps the
		// state that applyDataToLayout has just shown.
		if (mMediaSource == MediaSource.kMediaSource_Chat) {
			updatePrivacyUI(true);
		} else if (mVirtualUid > 0) { // 虚拟主播
			updatePrivacyUI(false);
		}
		if (mVirtualUid == 0 && mFirstNeedShowPrivacyOptionsDialog) {// 真实用户第一次进入录制界面时，弹出隐私选项对话框
			mPrivacyOptionsDialog.show();
		}
		// Built after every early return, so the dialog exists whenever the camera opened; a chat
		// conversation without a valid pid gets its data source later, in the publish success
		// callback.
		mFeedbackDialog = new RealtimeFeedbackDialog(this.getActivity());
		if (mMediaSource == MediaSource.kMediaSource_Chat) {
			// 如果conversation的PID是合法的，说明已经publish过，此时可以设置feedback dialog的数据源
			if (ConversationUtils.isValidPid(mPLTConversation.getObjectId())) {
				mFeedbackDialog.setDataSource(mPLTConversation);
			}
			this.getDisplayLayout().findViewById(R.id.layout_media_title_input).setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 更新privacy相关的ui信息，包括mPrivacyOptionsDialog的内容和组件上的内容
	private void updatePrivacyUI(boolean privacyOptionDoneButtonClicked) {
		// Keeps the dialog and the visible layout's icons on the same value; the dialog's
		// isPrivate later decides whether a broadcast is published as public.
		if (mPrivacyOptionsDialog != null) {
			mPrivacyOptionsDialog.setPrivate(privacyOptionDoneButtonClicked);
		}
		changePrivacyOptionView(privacyOptionDoneButtonClicked);
	}

	private void changePrivacyOptionView(boolean isPrivate) {
		changePrivacyOptionView(getDisplayLayout(), isPrivate);
	}

	/**
	 * Shows one of the two icons and makes the other INVISIBLE; loadDataFromLayout reads the
	 * public icon's visibility back as the broadcast audience, so this view holds the user's
	 * choice.
	 */
	private void changePrivacyOptionView(View layout, boolean isPrivate) {
		if (isPrivate) {
			layout.findViewById(R.id.fragment_camera_privacy_option_private).setVisibility(View.VISIBLE);
			layout.findViewById(R.id.fragment_camera_privacy_option_public).setVisibility(View.INVISIBLE);
		} else {
			layout.findViewById(R.id.fragment_camera_privacy_option_private).setVisibility(View.INVISIBLE);
			layout.findViewById(R.id.fragment_camera_privacy_option_public).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs before onActivityCreated: reads the virtual uid, creates the recorder and attaches as
	 * streaming observer, which onDestroy undoes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// handle the intent
		handleIntent();

		// create a new recorder
		mRecorder = new Recorder(this.getActivity());

		mStreamingServiceHandler = StreamServiceHandler.instance();
		mStreamingServiceHandler.attachStremaingObserver(this.getActivity(), this);

	}

	private void handleIntent() {
		if (this.getActivity().getIntent().hasExtra(EXTRA_VIRTUAL_UID)) {
			mVirtualUid = this.getActivity().getIntent().getExtras().getInt(EXTRA_VIRTUAL_UID);
		}
	}

	/**
	 * Only registers for surface callbacks; the camera is attached to this holder later, in
	 * surfaceChanged. PUSH_BUFFERS is the surface type older platform versions need for a camera
	 * preview.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_camera, null);
		SurfaceView preview = (SurfaceView) v.findViewById(R.id.camera_preview);
		preview.setZOrderOnTop(false);
		preview.getHolder().addCallback(this);
		preview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		return v;
	}

	/**
	 * Detaches from the streaming service and drops any pending capture-button re-enable so that
	 * it cannot run after the views are gone.
	 */
	@Override
	public void onDestroy() {
		mStreamingServiceHandler.detachStreamingObserver(this.getActivity(), this);
		mHandler.removeMessages(ENABLE_CAPTURE_BUTTON);

		// The dialog is missing only when the camera could not be opened.
		if (mFeedbackDialog != null) {
			mFeedbackDialog.onDestroy();
		}

		super.onDestroy();
	}

	/**
	 * A recording in progress is ended as a stop press would end it: stop, merge to the album,
	 * stop the stream, clear the publish data and reset the buttons. Then the preview and camera
	 * are released. A pending sampling runnable is removed and its dialog closed, so no sample
	 * file is generated for that run.
	 */
	@Override
	public void onPause() {
		APIErrorHandler.reset();

		if (mMediaRecorderRecording) {
			stopMediaRecording(true);
			mergeMediaFiles();
			stopPublishMediaStream();
			clearPublishData();
			unlockScreenOrientation();
			configureStateOfButtons();
		}
		stopPreview();
		closeCamera();

		if (mOrientationListener != null) {
			mOrientationListener.disable();
		}

		mHandler.removeMessages(INIT_PREVIEW_ORIENTATION);
		if (mFinishSamplingTask != null) {
			mHandler.removeCallbacks(mFinishSamplingTask);
			mFinishSamplingTask = null;
			showSamplingDialog(false);
			getCaptureButton().setEnabled(true);
		}

		super.onPause();
	}

	/**
	 * Reopens the camera released in onPause, with the id chosen when the fragment was created.
	 * The preview restarts here only when the surface survived the pause; otherwise surfaceChanged
	 * starts it once the surface returns.
	 */
	@Override
	public void onResume() {
		super.onResume();

		APIErrorHandler.pause();

		if (mCameraDevice == null) {
			try {
				mCameraDevice = CameraUtil.openCamera(CameraFragment.this.getActivity(), mCameraId);
			} catch (CameraHardwareException e) {
				CameraUtil.showErrorAndFinish(CameraFragment.this.getActivity(), R.string.cannot_connect_camera);
				return;
			} catch (CameraDisabledException e) {
				CameraUtil.showErrorAndFinish(CameraFragment.this.getActivity(), R.string.cannot_connect_camera);
				return;
			}
		}

		if (!mPreviewing) {
			setCameraParameters();
			if (mSurfaceHolder != null) {
				startPreview();
				// Posted, so orientation setup runs after this resume pass has finished.
				mHandler.sendEmptyMessage(INIT_PREVIEW_ORIENTATION);
			}
		}

	}

	@Override
	public void onStop() {
		// the orientation listener is recreated on the next preview initialization
		super.onStop();
		mOrientationListener = null;
	}

	/**
	 * Called by the switch-camera button after it has stored the other id. If the stored id
	 * differs from the open one, the activity relaunches itself with the current publish data as
	 * extras and finishes without animation; with the same id nothing happens.
	 */
	public void onSharedPreferenceChanged() {

		int newCameraId = CameraPreferences.readPreferredCameraId(CameraFragment.this.getActivity());
		if (newCameraId != mCameraId) {
			Intent intent = CameraFragment.this.getActivity().getIntent();
			// Passes the result the caller is waiting for on to the new instance instead of this
			// one.
			intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			intent.setClassName(CameraFragment.this.getActivity().getPackageName(), CameraFragment.this
					.getActivity().getClass().getName());
			setExtraObject(intent);
			CameraHolder.instance().keep();
			try {
				CameraFragment.this.getActivity().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				// If the explicit class cannot be started, the same intent is retried with its
				// component cleared, so it is resolved from its other fields.
				intent.setComponent(null);
				startActivity(intent);
			} finally {
				// In the finally block, so the current activity finishes in every case, even when
				// both starts failed.
				CameraFragment.this.getActivity().overridePendingTransition(0, 0);
				CameraFragment.this.getActivity().finish();
			}
		}
	}

	/**
	 * Pulls the current title, and for a broadcast the audience, from the visible layout before
	 * packing the publish object, and sets the privacy-dialog flag to false so that the relaunched
	 * screen does not show the dialog again.
	 */
	private void setExtraObject(Intent intent) {
		if (mMediaSource == MediaSource.kMediaSource_Chat) {
			if (mPLTConversation != null) {
				synchronized (mPLTConversation) {
					loadDataFromLayout(getDisplayLayout());
					intent.putExtra(EXTRA_PUBLISH_OBJECT, mPLTConversation);
					intent.putExtra(EXTRA_MEDIASOURCE, mMediaSource);
					intent.putExtra(EXTRA_FIRST_SHOW_PRIVACYOPTIONSDIALOG, false);
					intent.putExtra(EXTRA_PUBLISH_VIDEO_TITLE, mPublishVideoTitle);
				}
			}
		} else if (mMediaSource == MediaSource.kMediaSource_Broadcast) {
			if (mPLTBroadcast != null) {
				synchronized (mPLTBroadcast) {
					loadDataFromLayout(getDisplayLayout());
					intent.putExtra(EXTRA_PUBLISH_OBJECT, mPLTBroadcast);
					intent.putExtra(EXTRA_MEDIASOURCE, mMediaSource);
					intent.putExtra(EXTRA_FIRST_SHOW_PRIVACYOPTIONSDIALOG, false);
					intent.putExtra(EXTRA_PUBLISH_VIDEO_TITLE, mPublishVideoTitle);
				}

			}
		}
	}

	/**
	 * Looked up in the layout of the current orientation, so after a rotation it returns the other
	 * layout's button; the same holds for the other getters below.
	 */
	private CaptureButton getCaptureButton() {
		return (CaptureButton) getDisplayLayout().findViewById(R.id.fragment_camera_capture_button);
	}

	private View getShareButton() {
		ViewSwitcher switcherRight = (ViewSwitcher) getDisplayLayout()
				.findViewById(R.id.fragment_camera_button_right);
		// The share button is child 1 of the right switcher.
		return switcherRight.getChildAt(CAMERA_BUTTON_BAR_RIGHT_CHILD_SHARE);
	}

	private TextView getPlaybackUrlLabel() {
		return (TextView) getDisplayLayout().findViewById(R.id.label_play_url);
	}

	/**
	 * One button drives three actions. With no sample files it records a sample first. Otherwise
	 * it starts or stops a recording depending on mMediaRecorderRecording, and starting waits for
	 * the next preview frame so that the thumbnail and the recording begin together.
	 */
	@Override
	public void onCaptureButtonClicked() {
		if (mCameraDevice != null) {
			if (!mMediaRecorderRecording && !RecorderUtil.hasSamples(this.getActivity())) {
				executeMediaSampling();
			} else {
				if (!mMediaRecorderRecording) { // start record
					updatePlaybackUrlLabelHintString();
					// Sets the next timeout to one hour and shows placeholder times for record and
					// upload.
					resetRecordingTimeout();
					// Lock current screen and do not allow rotation
					lockScreenOrientation();

					// 录制开始的时候，在一次性preview callback中设置封面和录制
					// make sure current parameters are synchronized with the UI
					loadDataFromLayout(getLayout(this.getResources().getConfiguration().orientation));
					mCameraDevice.setOneShotPreviewCallback(new PreviewCallback() {
						@Override
						public void onPreviewFrame(byte[] data, Camera camera) {
							// The frame is written to a temporary file with a random name; it is
							// renamed to the recorder's thumbnail name only after capture has
							// started.
							String tempThumbnailPath = StorageUtils.getRootDirectory(CameraFragment.this.getActivity())
									+ "/" + UUID.randomUUID().toString() + ".jpg";
							ImageUtil.createThumbnail(data, 640, 480, getRotationDegree(), tempThumbnailPath);
							startMediaRecording(true);
							// beginCapture can fail; then the animation, orientation lock and
							// buttons are reset and nothing is published.
							if (!mMediaRecorderRecording) {
								getCaptureButton().stopAnimation();
								unlockScreenOrientation();
								refreshCaptureViewsState();
								return;
							}

							// 用刚才生成的截图作为该视频的截图
							String thumbnailPath = mRecorder.getVideoThumbnailFileName();
							File f = new File(tempThumbnailPath);
							if (f.exists()) {
								f.renameTo(new File(thumbnailPath));
							}

							// Starts the once-a-second clock, which keeps rescheduling itself
							// through UPDATE_RECORD_TIME while recording.
							updateRecordingTime();
							updatePlaybackUrlLabelHintString();

							// Passes the current session count so that the replies for this start
							// can later be matched against it.
							startPublishMediaStream(mStreamingSessionCount);

							// Starts the 10-second feedback polling loop.
							updateFeedbackButtonStatus();
							refreshCaptureViewsState();
						}
					});
				} else { // stop record
					// Capture stops before the merge so the files are complete. The session
					// counter moves on in stopPublishMediaStream, so late publish replies are
					// ignored, and the cleared publish fields are then written back into the
					// layout.
					stopMediaRecording(true);
					mergeMediaFiles();
					stopPublishMediaStream();
					clearPublishData();
					applyDataToLayout(getLayout(this.getResources().getConfiguration().orientation));
					// Unlock previous screen rotation setting
					unlockScreenOrientation();

					getDisplayLayout().findViewById(R.id.fragment_camera_comment_button).setActivated(false);

					mFeedbackDialog.refresh();

					refreshCaptureViewsState();

				}
			}
		}
	}

	/**
	 * Disables capture and share, lays out the buttons for the new state and re-enables only
	 * capture after 500 ms; share is enabled again by ENABLE_SHARE_BUTTON once a public broadcast
	 * has its play URL.
	 */
	private void refreshCaptureViewsState() {
		getCaptureButton().setEnabled(false);
		getShareButton().setEnabled(false);

		configureStateOfButtons();

		mHandler.sendEmptyMessageDelayed(ENABLE_CAPTURE_BUTTON, CAPTURE_BUTTON_TIMEOUT);
	}

	/**
	 * Sets the next timeout to one hour of elapsed time and resets both time labels to
	 * placeholders.
	 */
	private void resetRecordingTimeout() {
		setTimeViewDefaultText();
		mNextRecordingTimeoutMS = RECORDING_TIMEOUT_MS;
	}

	private void setTimeViewDefaultText() {
		getRecordingTimeView().setText(String.format("%s: [--:--:--]", getString(R.string.record)));
		getUploadingTimeView().setText(String.format("%s: [--:--:--]", getString(R.string.upload)));
	}

	/**
	 * Switches the visible layout between the recording look and the idle look; it must run after
	 * mMediaRecorderRecording has changed, because it reads that flag.
	 */
	private void configureStateOfButtons() {
		if (mMediaRecorderRecording) {
			// 录制时，title输入框隐藏，进度条显示，切换摄像头隐藏；左侧切换为评论按钮，右侧切换为分享按钮
			getDisplayLayout().findViewById(R.id.layout_media_title_input).setVisibility(View.INVISIBLE);
			getDisplayLayout().findViewById(R.id.layout_media_upload_progress).setVisibility(View.VISIBLE);
			getDisplayLayout().findViewById(R.id.action_bar_camera_controls_switch_camera_button).setVisibility(
					View.GONE);

			setTimeViewDefaultText();

			// The left switcher starts hidden; the publish success callbacks show it once the
			// server has accepted the video, so comments can be opened only from then on.
			getDisplayLayout().findViewById(R.id.fragment_camera_button_left).setVisibility(View.INVISIBLE);
			((ViewSwitcher) getDisplayLayout().findViewById(R.id.fragment_camera_button_left))
					.setDisplayedChild(CAMERA_BUTTON_BAR_LEFT_CHILD_COMMENT);
			((ViewSwitcher) getDisplayLayout().findViewById(R.id.fragment_camera_button_right))
					.setDisplayedChild(CAMERA_BUTTON_BAR_RIGHT_CHILD_SHARE);

			if (mMediaSource == MediaSource.kMediaSource_Broadcast) {
				if (!mPLTBroadcast.allowsEveryone()) {
					// 如果不是所有人可见，那么这时候不能share，所以需要隐藏share
					getDisplayLayout().findViewById(R.id.fragment_camera_button_right).setVisibility(View.INVISIBLE);
				}
			} else if (mMediaSource == MediaSource.kMediaSource_Chat) {
				// 和chat相关，都是私密的，不可以share的
				getDisplayLayout().findViewById(R.id.fragment_camera_button_right).setVisibility(View.INVISIBLE);
			}

			getDisplayLayout().findViewById(R.id.action_bar_camera_controls_flash_button).setVisibility(View.INVISIBLE);
		} else {

			// The title box comes back only for broadcasts, since chat keeps it hidden.
			if (mMediaSource == MediaSource.kMediaSource_Broadcast) {
				getDisplayLayout().findViewById(R.id.layout_media_title_input).setVisibility(View.VISIBLE);
			}
			getDisplayLayout().findViewById(R.id.layout_media_upload_progress).setVisibility(View.INVISIBLE);
			if (CameraHolder.instance().getNumberOfCameras() > 1) {
				getDisplayLayout().findViewById(R.id.action_bar_camera_controls_switch_camera_button).setVisibility(
						View.VISIBLE);
			}
			getCaptureButton().setActivated(false);
			((ViewSwitcher) getDisplayLayout().findViewById(R.id.fragment_camera_button_left))
					.setDisplayedChild(CAMERA_BUTTON_BAR_LEFT_CHILD_CANCEL);
			((ViewSwitcher) getDisplayLayout().findViewById(R.id.fragment_camera_button_right))
					.setDisplayedChild(CAMERA_BUTTON_BAR_RIGHT_CHILD_PRIVACY);

			getDisplayLayout().findViewById(R.id.fragment_camera_button_left).setVisibility(View.VISIBLE);
			getDisplayLayout().findViewById(R.id.fragment_camera_button_right).setVisibility(View.VISIBLE);

			// Dialogs that belong to a live recording are closed when the screen goes back to
			// idle.
			if (mFeedbackDialog != null) {
				mFeedbackDialog.dismiss();
			}

			if (mShareDialog != null) {
				mShareDialog.dismiss();
			}

			getDisplayLayout().findViewById(R.id.action_bar_camera_controls_flash_button).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Records for 3000 ms without encoding, with the orientation locked, capture disabled and a
	 * non-cancelable progress dialog shown. The runnable then stops capture and has the recorder
	 * build the sample file; if samples now exist it calls onCaptureButtonClicked, which starts
	 * the real recording at once, and otherwise it shows an alert and leaves the user free to try
	 * again.
	 */
	private void executeMediaSampling() {
		lockScreenOrientation();
		startMediaRecording(false);
		getCaptureButton().setEnabled(false);
		showSamplingDialog(true);
		if (mFinishSamplingTask == null) {
			mFinishSamplingTask = new Runnable() {
				@Override
				public void run() {
					stopMediaRecording(false);
					unlockScreenOrientation();
					configureStateOfButtons();

					mRecorder.generateMediaSampleFile();

					// Cleared before the follow-up click, so that onPause no longer treats the
					// sampling run as pending.
					mFinishSamplingTask = null;
					showSamplingDialog(false);
					getCaptureButton().setEnabled(true);

					if (!RecorderUtil.hasSamples(CameraFragment.this.getActivity())) {
						// Something wrong with Sample Files, avoid video
						// recording.
						new AlertDialog.Builder(CameraFragment.this.getActivity()).setMessage(
								R.string.Sample_File_Capture_Failure).setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
								}).create().show();
					} else {
						onCaptureButtonClicked();
					}
				}
			};
		}
		mHandler.postDelayed(mFinishSamplingTask, CLEAR_SCREEN_DELAY * 1000);
	}

	/**
	 * Built once and reused; it cannot be cancelled by back or by an outside touch, so only the
	 * sampling runnable or onPause closes it.
	 */
	private void showSamplingDialog(boolean isShow) {
		if (mSamplingProgressDialog == null) {
			mSamplingProgressDialog = new ProgressDialog(this.getActivity());
			mSamplingProgressDialog.setTitle(getResources().getString(R.string.Sample_File_Capture));
			mSamplingProgressDialog.setIndeterminate(true);
			mSamplingProgressDialog.setCancelable(false);
			mSamplingProgressDialog.setCanceledOnTouchOutside(false);
		}
		if (isShow) {
			mSamplingProgressDialog.show();
		} else {
			mSamplingProgressDialog.dismiss();
		}
	}

	/**
	 * Does nothing unless capturing. With stopEncoding, the encoder's preview-frame feed is
	 * removed before encoding stops, so no frame arrives after it ends; sampling passes false
	 * because it never started encoding.
	 */
	private void stopMediaRecording(boolean stopEncoding) {
		if (mMediaRecorderRecording) {
			mRecorder.endCapture();
			if (stopEncoding) {
				// 终止与encoder的关系，让encoder终止编码
				mCameraDevice.setPreviewCallback(null);
				StreamServiceHandler.StopVideoEncoding();
			}
			mMediaRecorderRecording = false;
			getCaptureButton().stopAnimation();
		}
	}

	/**
	 * Only when the save-to-album setting is on are the recorder's separate video and audio files
	 * combined, using the current rotation.
	 */
	private void mergeMediaFiles() {
		if (GlobalPreference.getSaveAlbum(this.getActivity())) {
			MediaFileCombiner mc = new MediaFileCombiner(this.getActivity().getContentResolver());
			mc.combineMediaFiles(mRecorder.getVideoFileName(), mRecorder.getAudioFileName(), getRotationDegree());
		}
	}

	/**
	 * The start time is taken before beginCapture, so the elapsed time includes its setup.
	 * Encoding and the per-frame handler start only when capture succeeded and encoding was asked
	 * for, while the button animation starts either way.
	 */
	private void startMediaRecording(boolean startEncoding) {
		mRecordingStartTime = SystemClock.uptimeMillis();
		mMediaRecorderRecording = mRecorder.beginCapture(mCameraDevice,
				mCameraId == CameraHolder.instance().getBackCameraId(), getRotationDegree(), mSurfaceHolder);
		if (mMediaRecorderRecording && startEncoding) {
			StreamServiceHandler.StartVideoEncoding(mRecorder.getVideoFileName());
			mCameraDevice.setPreviewCallback(new VideoFrameHandler());
		}
		getCaptureButton().startAnimation();
	}

	/**
	 * Pins the activity to the orientation it shows now, so the layout and the recording's
	 * rotation stay put while capturing: 90 becomes landscape, 270 becomes reverse landscape, and
	 * 0 or 180 become portrait.
	 */
	private void lockScreenOrientation() {
		// Lock current screen and do not allow rotation
		if (!mDisableScreenRotate) {
			int nowDisplayRotation = CameraUtil.getDisplayRotation(this.getActivity());
			if (nowDisplayRotation == DISPLAY_ORIENTATION_LANDSCAPE_LEFT) {
				this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if (nowDisplayRotation == DISPLAY_ORIENTATION_LANDSCAPE_RIGHT) {
				this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			} else {
				// Make the screen portrait as the default.
				this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}

	/**
	 * Hands the orientation back to the sensor, except on tablets, where landscape stays fixed.
	 */
	private void unlockScreenOrientation() {
		if (!mDisableScreenRotate) {
			this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}

	/**
	 * The counter moves first, so every publish reply still in flight for this session is ignored;
	 * the stop signal goes to the last task id received.
	 */
	private void stopPublishMediaStream() {
		mStreamingSessionCount++;
		mStreamingServiceHandler.sendRecorderStoppedSignal(mStreamingTask);
	}

	private void stopMediaRecordingAndStopPublish() {
		// An error for a task that already stopped leaves the next recording's data alone.
		final boolean wasRecording = mMediaRecorderRecording;
		stopMediaRecording(true);
		mergeMediaFiles();
		stopPublishMediaStream();
		if (wasRecording) {
			clearPublishData();
			applyDataToLayout(getDisplayLayout());
			unlockScreenOrientation();
			configureStateOfButtons();
		}
	}

	/**
	 * Publishes a chat video for the conversation's id and participants. A reply within the same
	 * session saves the returned message, gives a new conversation its pid and announces it,
	 * announces the new video, stores the pid against the cached publish data for this uuid, and
	 * only then starts the live upload to the message's publish URL together with the sample
	 * files.
	 */
	private void startChatVideoRecordProcess(final int sessionNum, final String uuid, final String title,
			final String longitude, final String latitude, final int rotateDegrees) {
		MessageAPIClient.instance().publishConversationVideoMessage(mPLTConversation.getObjectId(),
				mPLTConversation.getParticipantIds(), rotateDegrees, title, longitude, latitude, new ResponseHandler() {
					@Override
					public void onSuccess(JSONObject json) {
						// A reply for an earlier session is dropped, because the counter moved on
						// when that recording stopped.
						if (sessionNum == mStreamingSessionCount) {
							getPlaybackUrlLabel().setText(R.string.connecting_media_server);

							PLTMessage pltMessage = new PLTMessage();
							pltMessage.setValuesFromJson(json);
							pltMessage.save();

							// Shows the comment button now that the server has accepted the video.
							getDisplayLayout().findViewById(R.id.fragment_camera_button_left).setVisibility(View.VISIBLE);

							// 如果之前没有录制过，那么conversation没有PID，必须更新chat view
							if (!ConversationUtils.isValidPid(mPLTConversation.getObjectId())) {
								ConversationUtils.setNewConversationInfo(Json.getInteger(json, "pid"), pltMessage
										.getCreatedAt(), title, mPLTConversation);
								// 此时需要通知chat view,更新UI自己
								Intent intent = new Intent(BROADCAST_CAMERA_NEW_CONVERSATION);
								intent.putExtra(BROADCAST_CAMERA_NEW_CONVERSATION_EXTRA, mPLTConversation);
								LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

								// the conversation has just got its pid, so the
								// feedback dialog can be bound to it now
								mFeedbackDialog.setDataSource(mPLTConversation);
							}

							// 录制成功后，播放界面相应更新
							Intent intent = new Intent(BROADCAST_CAMERA_NEW_BIG_VIDEO);
							intent.putExtra(BROADCAST_CAMERA_NEW_BIG_VIDEO_EXTRA, pltMessage);
							LocalBroadcastManager.getInstance(CameraFragment.this.getActivity()).sendBroadcast(intent);

							// 录制成功后，更新相应视频录制数据的publish id
							CacheStore.updatePublishIdForPublishData(uuid, Json.getInteger(json, "pid"));

							// publish url到这个时候才确定，所以在这里启动live streaming
							mStreamingServiceHandler
									.startLiveStreamingTask(mStreamingTask, pltMessage.getMedia().getPublishUrl(),
											UserPreference.getAccessToken(CameraFragment.this.getActivity()),
											MediaRecordingProfile.getVideoEncodingFrameRate(), Recorder
													.getVideoSampleFileName(CameraFragment.this.getActivity()),
											Recorder.getAudioSampleFileName(CameraFragment.this.getActivity()));

						}
					}

					@Override
					public void onFailure(JSONObject json) {
						Log.v(TAG, "publishConversationVideoMessage failed");
						reportHostApiError(sessionNum, json);
					}
				});
	}

	/**
	 * Broadcast counterpart of the chat publish. A play URL is built from the returned pid only
	 * for a public broadcast, which is also when share gets enabled; the upload target is the
	 * url_w value of the reply.
	 */
	private void startBroadcastVideoRecordProcess(final int sessionNum, final String uuid, final boolean isPublic,
			final String title, final String longitude, final String latitude, int rotateDegrees) {
		BroadcastAPIClient.instance().publishBroadcastVideoMessage(0, mVirtualUid, isPublic, rotateDegrees, title,
				longitude, latitude, new ResponseHandler() {
					@Override
					public void onSuccess(JSONObject json) {
						// ignore responses of an earlier streaming session
						if (sessionNum == mStreamingSessionCount) {

							if (!isPublic) {
								getPlaybackUrlLabel().setText(R.string.connecting_media_server);
							} else {
								getPlaybackUrlLabel().setText(
										UserAPIClient.instance().makeBroadcastWebPlayUrl(
												Json.getInteger(json, "pid").intValue()));
								mHandler.sendEmptyMessage(ENABLE_SHARE_BUTTON);
							}

							CacheStore.updatePublishIdForPublishData(uuid, Json.getInteger(json, "pid"));
							mStreamingServiceHandler.startLiveStreamingTask(mStreamingTask, Json.getString(json,
									"url_w"), UserPreference.getAccessToken(CameraFragment.this.getActivity()),
									MediaRecordingProfile.getVideoEncodingFrameRate(), Recorder
											.getVideoSampleFileName(CameraFragment.this.getActivity()),
									Recorder.getAudioSampleFileName(CameraFragment.this.getActivity()));

							// Lets other screens of the app know that a broadcast has been
							// published.
							Intent intent2 = new Intent("com.elromex.android.broadcast.PublishBroadcastMessageSuccess");
							LocalBroadcastManager.getInstance(CameraFragment.this.getActivity()).sendBroadcast(intent2);

							// 左侧的评论按钮显示
							getDisplayLayout().findViewById(R.id.fragment_camera_button_left).setVisibility(View.VISIBLE);

							// A new broadcast built from the reply, with the returned pid as its
							// id, backs the feedback dialog for this recording.
							PLTBroadcast pltBroadcast = new PLTBroadcast();
							pltBroadcast.setValuesFromJson(json);
							pltBroadcast.setObjectId(Json.getInteger(json, "pid"));
							mFeedbackDialog.setDataSource(pltBroadcast, CameraFragment.this.getActivity());

						}
					}

					@Override
					public void onFailure(JSONObject json) {
						Log.d(TAG, "publishBroadcastVideoMessage failed");
						reportHostApiError(sessionNum, json);
					}
				});
	}

	/*
	 * Report the related Host API error
	 */
	private void reportHostApiError(int sessionNum, JSONObject json) {
		if (sessionNum == mStreamingSessionCount) {
			String errMsg;
			int alertMsg;
			Integer errcode = null;
			if (json != null) {
				errcode = Json.getInteger(json, "code");
			}
			if (errcode != null && errcode.intValue() == 401) {
				errMsg = getString(R.string.Invalid_AccessToken);
				alertMsg = R.string.Invalid_AccessToken_Relogin;
			} else {
				errMsg = getString(R.string.cannot_connect_media_server);
				alertMsg = R.string.Network_Abnormal_And_Continue;
			}
			// The two leading spaces set the message apart inside the label.
			getPlaybackUrlLabel().setText("  " + errMsg);
			if (!CameraFragment.this.getActivity().isFinishing()) {
				Dialog dlg = new AlertDialog.Builder(CameraFragment.this.getActivity())
						.setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.warning)
						.setMessage(alertMsg)
						.setPositiveButton(R.string.ok, null).create();
				dlg.setCanceledOnTouchOutside(false);
				dlg.show();
			}
		}
	}

	/**
	 * Records the publish metadata in CacheStore under a new random uuid, then asks the streaming
	 * service for a task on the recorder's video and audio files. The server publish call waits
	 * for that task's id because the upload started by its reply needs it. A media source other
	 * than broadcast or chat returns before anything is stored.
	 */
	private void startPublishMediaStream(final int streamingSessionNum) {

		boolean isPublic = false;
		int mediaType = CacheStore.kMediaType_Broadcast_Big_Video; // 0代表broadcast，2代表conversation

		if (mMediaSource == MediaSource.kMediaSource_Broadcast) {
			// A broadcast is public unless the privacy dialog is set to private.
			isPublic = !mPrivacyOptionsDialog.isPrivate();
			mediaType = CacheStore.kMediaType_Broadcast_Big_Video;
		} else if (mMediaSource == MediaSource.kMediaSource_Chat) {
			isPublic = false;
			mediaType = CacheStore.kMediaType_Chat_Big_Video;
		} else {
			Log.d(TAG, "unexpected condition in startPublishProcess");
			return;
		}

		final int rotateDegree = getRotationDegree();
		final String uuid = UUID.randomUUID().toString();
		final String longitude = GlobalPreference.getLongitude(this.getActivity());
		final String latitude = GlobalPreference.getLatitude(this.getActivity());

		// Empty coordinates are stored as kInvalidLocationData; other text is parsed with
		// Float.valueOf, which throws NumberFormatException on text that is not a number.
		CacheStore.PublishData publishData = new CacheStore.PublishData(uuid, isPublic, mPublishVideoTitle, TextUtils
				.isEmpty(longitude) ? CacheStore.PublishData.kInvalidLocationData : Float.valueOf(longitude), TextUtils.isEmpty(latitude) ? CacheStore.PublishData.kInvalidLocationData
				: Float.valueOf(latitude), rotateDegree);
		CacheStore.appendMediaPublishData(publishData, mediaType);

		final boolean isPublicFinal = isPublic;

		mStreamingServiceHandler.newLiveStreamingTask(uuid, mRecorder.getVideoFileName(), mRecorder.getAudioFileName(),
				new StreamingCallback(this.getActivity()) {
					@Override
					public void onSuccess(Object result) {
						// Stored before the publish call so that streamingEventUpdate and
						// stopPublishMediaStream refer to this task.
						mStreamingTask = (Integer) result;
						if (mMediaSource == MediaSource.kMediaSource_Chat) {
							startChatVideoRecordProcess(streamingSessionNum, uuid, mPublishVideoTitle, longitude,
									latitude, rotateDegree);
						} else if (mMediaSource == MediaSource.kMediaSource_Broadcast) {
							startBroadcastVideoRecordProcess(streamingSessionNum, uuid, isPublicFinal, mPublishVideoTitle,
									longitude, latitude, rotateDegree);
						} else {
							Log.e(TAG, "unexpected media source");
						}
					}

					@Override
					public void onFailure() {
						// When no task can be created, no publish request is made and recording
						// goes on without a stream.
						Log.w(TAG, "create live streaming task failed");
					}
				});
	}

	/**
	 * Every touch on the preview asks for one autofocus with no callback and hides the title
	 * keyboard; returning false lets the event carry on to other handlers.
	 */
	public boolean onTouch(View v, MotionEvent e) {
		// manually perform focus operation
		mCameraDevice.autoFocus(null);

		// 隐藏title输入框的软键盘
		EditText titleEditText = (EditText) getDisplayLayout().findViewById(R.id.media_title_input);
		if (titleEditText != null) {
			InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(titleEditText.getWindowToken(), 0);
		}

		return false;
	}

	/**
	 * Rotation is handled here without recreating the activity: data moves from the layout just
	 * hidden into the one now shown, the layouts swap visibility and capture is enabled again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		syncPublishData();

		setDisplayLayout();

		resetStateOfButtons();

	}

	private void resetStateOfButtons() {
		getCaptureButton().setEnabled(true);
	}

	// 将界面上的数据同步到两个view上
	private void syncPublishData() {
		// Skipped while recording, when the title box is hidden.
		if (mMediaRecorderRecording) {
			Log.w(TAG, "syncMediaData can't run during recording");
		} else if (mMediaSource == MediaSource.kMediaSource_Chat) {
			synchronized (mPLTConversation) {
				Configuration newConfig = this.getResources().getConfiguration();
				// The configuration already holds the new orientation, so the other layout is the
				// old source: turning to landscape reads from portrait and writes to landscape.
				if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					loadDataFromLayout(getLayout(Configuration.ORIENTATION_PORTRAIT));
					applyDataToLayout(getLayout(Configuration.ORIENTATION_LANDSCAPE));
				} else {
					loadDataFromLayout(getLayout(Configuration.ORIENTATION_LANDSCAPE));
					applyDataToLayout(getLayout(Configuration.ORIENTATION_PORTRAIT));
				}
			}

		} else if (mMediaSource == MediaSource.kMediaSource_Broadcast) {
			synchronized (mPLTBroadcast) {
				Configuration newConfig = this.getResources().getConfiguration();
				if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					loadDataFromLayout(getLayout(Configuration.ORIENTATION_PORTRAIT));
					applyDataToLayout(getLayout(Configuration.ORIENTATION_LANDSCAPE));
				} else {
					loadDataFromLayout(getLayout(Configuration.ORIENTATION_LANDSCAPE));
					applyDataToLayout(getLayout(Configuration.ORIENTATION_PORTRAIT));
				}
			}

		}
	}

	/**
	 * The title always becomes mPublishVideoTitle, and it is copied onto the publish object only
	 * while that object has no valid pid. For a broadcast the audience becomes "a" when the public
	 * icon is visible and "f" otherwise.
	 */
	private void loadDataFromLayout(View layout) {
		if (mMediaSource == MediaSource.kMediaSource_Chat) {

			synchronized (mPLTConversation) {
				String title = ((EditText) layout.findViewById(R.id.media_title_input)).getEditableText().toString();
				if (title == null) {
					title = "";
				}

				if (!ConversationUtils.isValidPid(mPLTConversation.getObjectId())) {
					mPLTConversation.setTitle(title);
				}

				mPublishVideoTitle = title;
			}
		} else if (mMediaSource == MediaSource.kMediaSource_Broadcast) {

			synchronized (mPLTBroadcast) {

				String title = ((EditText) layout.findViewById(R.id.media_title_input)).getEditableText().toString();
				if (title == null) {
					title = "";
				}
				if (!ConversationUtils.isValidPid(mPLTBroadcast.getObjectId())) {
					mPLTBroadcast.setTitle(title);
				}

				boolean isPublic = layout.findViewById(R.id.fragment_camera_privacy_option_public)
						.getVisibility() == View.VISIBLE;

				if (isPublic) {
					mPLTBroadcast.setAudience("a");
				} else {
					mPLTBroadcast.setAudience("f");
				}

				mPublishVideoTitle = title;
			}

		}
	}

	/**
	 * Inverse of loadDataFromLayout: writes the title back and sets the icons, always private for
	 * chat and, for a broadcast, private unless allowsEveryone holds.
	 */
	private void applyDataToLayout(View layout) {
		if (mMediaSource == MediaSource.kMediaSource_Chat) {

			synchronized (mPLTConversation) {
				((EditText) layout.findViewById(R.id.media_title_input)).setText(mPublishVideoTitle);
				changePrivacyOptionView(layout, true);
			}
		} else {
			synchronized (mPLTBroadcast) {
				((EditText) layout.findViewById(R.id.media_title_input)).setText(mPublishVideoTitle);
				changePrivacyOptionView(layout, !mPLTBroadcast.allowsEveryone());
			}

		}
	}

	/**
	 * Landscape picks the landscape layout, and any other orientation picks portrait.
	 */
	private View getDisplayLayout() {
		return this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? this
				.getView().findViewById(R.id.layer_fragment_camera_buttons_landscape) : this.getView().findViewById(
				R.id.layer_fragment_camera_buttons_portrait);
	}

	private View getLayout(int orientation) {
		return orientation == Configuration.ORIENTATION_LANDSCAPE ? this.getView().findViewById(
				R.id.layer_fragment_camera_buttons_landscape) : this.getView().findViewById(
				R.id.layer_fragment_camera_buttons_portrait);
	}

	/**
	 * Empties the title and replaces the broadcast with a new object that keeps only its audience,
	 * so the next recording starts as a new broadcast with the same privacy choice; a chat keeps
	 * its conversation.
	 */
	private void clearPublishData() {
		mPublishVideoTitle = "";
		if (mMediaSource == MediaSource.kMediaSource_Broadcast) {
			PLTBroadcast tmp = new PLTBroadcast();
			tmp.setAudience(mPLTBroadcast.getAudience()); // keep the option
															// settings
			mPLTBroadcast = tmp;
		}
	}

	/**
	 * For a virtual uid nothing happens. Chat opens a read-only participant list for the
	 * conversation, and a broadcast toggles the privacy dialog.
	 */
	private void showPrivacyOptions() {

		if (mVirtualUid <= 0) {

			if (mMediaSource == MediaSource.kMediaSource_Chat) {
				Intent managerParticipantIntent = new Intent(this.getActivity(),
						ManagerConversationParticipantActivity.class);
				managerParticipantIntent
						.putExtra(ManagerConversationParticipantActivity.EXTRA_Editable, false);
				managerParticipantIntent.putExtra(ManagerConversationParticipantActivity.EXTRA_Conversation,
						mPLTConversation);
				startActivityForResult(managerParticipantIntent, MANAGER_CONVERSATION);
			} else if (mMediaSource == MediaSource.kMediaSource_Broadcast) {

				if (mPrivacyOptionsDialog.isShowing()) {
					mPrivacyOptionsDialog.dismiss();
				} else {
					mPrivacyOptionsDialog.show();
				}

			}

		}

	}

	/**
	 * Polls for new feedback while recording and reschedules itself every 10 seconds through
	 * UPDATE_FEEDBACK_BUTTON_STATUS; the loop ends when a message finds the recording stopped. The
	 * comment button is marked only when the callback reports true and the dialog is not open.
	 */
	private void updateFeedbackButtonStatus() {

		if (mMediaRecorderRecording) {
			mFeedbackDialog.receiveNewMessage(new RealtimeFeedbackDialog.Callback() {

				@Override
				public void onFinish(boolean result) {
					if (result) {
						boolean hasNewMessageButNotBeenReadYet = !mFeedbackDialog.isShowing();
						getDisplayLayout().findViewById(R.id.fragment_camera_comment_button).setActivated(
								hasNewMessageButNotBeenReadYet);
					}
				}
			});
			mHandler.sendEmptyMessageDelayed(UPDATE_FEEDBACK_BUTTON_STATUS, UPDATE_FEEDBACK_BUTTON_STATUS_INTERVAL);
		}

	}

	/**
	 * The dialog is built once; a call while it is showing closes it. Its options act only during
	 * a recording and use the label text as the link.
	 */
	public void showShareDialog() {

		if (mShareDialog == null) {
			mShareDialog = new ShareDialog(this.getActivity(), new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!mMediaRecorderRecording) {
						Log.e(TAG, "media can be shared only during recording");
					} else {

						switch (v.getId()) {

						case R.id.dialog_share_sms:
							showContactDialog();
							break;

						case R.id.dialog_share_weibo:
							// The status text is built from the title and the current label text,
							// which holds the play URL once it is known, and the thumbnail file is
							// attached.
							new ShareWeiboStatusTask(CameraFragment.this.getActivity(), ShareHelper
									.createWeiboStatusString(CameraFragment.this.getActivity(), mPublishVideoTitle, ""
											+ getPlaybackUrlLabel().getText()), mRecorder.getVideoThumbnailFileName())
									.execute();
							break;
						}

						mShareDialog.dismiss();
					}
				}
			});
		}

		if (!mShareDialog.isShowing()) {
			mShareDialog.show();
		} else {
			mShareDialog.dismiss();
		}
	}

	/**
	 * Built once, and a call while it is showing closes it. Sending creates one SMS per chosen
	 * number, each with the current label text.
	 */
	private void showContactDialog() {
		if (mContactDialog == null) {
			mContactDialog = new ContactDialog(this.getActivity());
			mContactDialog.setOnSendButtonClickListener(new OnSendButtonClickListener() {

				@Override
				public void onSendButtonClick(List<String> phoneNumbers) {
					for (String phone : phoneNumbers) {
						String text = ShareHelper.createTextMessageString(CameraFragment.this.getActivity(), ""
								+ getPlaybackUrlLabel().getText());
						SmsUtils.sendSMS(CameraFragment.this.getActivity(), phone, text);
					}

				}
			});
		}
		if (!mContactDialog.isShowing()) {
			mContactDialog.show();
		} else {
			mContactDialog.dismiss();
		}
	}

	/**
	 * Ignored while recording so the running capture keeps its surface. Otherwise the holder is
	 * kept, a stopped preview is started, and a running preview is attached to the new surface
	 * only while that surface is being created; orientation setup is then posted.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Make sure we have a surface in the holder before
		// proceeding.
		if (mMediaRecorderRecording) {
			Log.w(TAG, "surface changed when recording");

		} else if (holder.getSurface() == null) {
			Log.d(TAG, "holder.getSurface() == null");

		} else {
			mSurfaceHolder = holder;
			if (mCameraDevice == null || this.getActivity().isFinishing()) {
				return;
			}

			if (!mPreviewing) {
				startPreview();
			} else if (holder.isCreating()) {
				// Set preview display if the surface is being created and
				// preview was already started.
				setPreviewDisplay(holder);
			}

			mHandler.sendEmptyMessage(INIT_PREVIEW_ORIENTATION);
		}
	}

	/**
	 * Nothing to do here, since surfaceChanged always follows creation and does the setup.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
	}

	/**
	 * Only stops the preview; the camera stays open until onPause closes it.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopPreview();
		mSurfaceHolder = null;
	}

	/**
	 * Returns true for every back press, while both key methods below return false for every key.
	 */
	public boolean onBackPressed() {
		return true;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	private TextView getRecordingTimeView() {
		return (TextView) getDisplayLayout().findViewById(R.id.record_indicator);
	}

	private TextView getUploadingTimeView() {
		return (TextView) getDisplayLayout().findViewById(R.id.upload_indicator);
	}

	private void updatePlaybackUrlLabelHintString() {
		// 1.非public broadcast不可能存在播放url，所以在hint中显示连接状态
		// 2.public broadcast不会那么快获取其web url link，所以也需要显示在hint中
		if (mMediaSource == MediaSource.kMediaSource_Broadcast && !mPrivacyOptionsDialog.isPrivate()) {
			getPlaybackUrlLabel().setHint(R.string.hint_retrieving_playback_url);
		} else {
			getPlaybackUrlLabel().setHint(R.string.try_connect_media_server);
		}

	}

	/**
	 * Shows the elapsed time and schedules the next tick for the next whole second: at 2350 ms it
	 * shows 00:00:02 and waits 650 ms, to land on 3000. Every tick also checks the timeout, and
	 * the loop ends once recording stops.
	 */
	private void updateRecordingTime() {
		if (mMediaRecorderRecording) {
			long delta = SystemClock.uptimeMillis() - mRecordingStartTime;

			getRecordingTimeView().setText(millisecondToTimeString(delta));

			// Schedule the next update at the next full second.
			long actualNextUpdateDelay = 1000 - (delta % 1000);
			mHandler.sendEmptyMessageDelayed(UPDATE_RECORD_TIME, actualNextUpdateDelay);

			checkRecordingTimeout(delta);
		}
	}

	/**
	 * Splits the whole seconds into hours, minutes and seconds: 3,725,400 ms is 3725 s, giving 1
	 * h, (3725 - 3600) / 60 = 2 min and 5 s, shown as [01:02:05]; hours are not capped at 24.
	 */
	private String millisecondToTimeString(long delta) {
		long seconds = delta / 1000;
		long h = seconds / (60 * 60);
		long m = (seconds - h * 3600) / 60;
		long s = seconds - h * 3600 - m * 60;

		// 长度都一样，所以格式化一下也没有问题的
		return String.format("%s: [%02d:%02d:%02d]", getString(R.string.record), h, m, s);
	}

	/**
	 * Only events for the current task count. Media-file, program and buffer-overflow results stop
	 * recording and publishing, while network and token failures only show a toast and leave the
	 * recording running. Transferred-seconds events update the upload time.
	 */
	public void streamingEventUpdate(int eventGroup, int eventTask, int eventCode, String description,
			final Object additionalInfo) {
		if (eventTask != mStreamingTask) {
			return;
		}
		switch (eventGroup) {
		case StreamServiceHandler.kEventType_StreamingTaskDone: {
			// streaming task errors
			switch (eventCode) {
			case StreamServiceHandler.kEventTaskDoneResult_MediaFileFailure:
				UIUtilities.showToast(this.getActivity(), getString(R.string.MediaFile_Failure));
				stopMediaRecordingAndStopPublish();
				break;
			case StreamServiceHandler.kEventTaskDoneResult_NetworkFailed:
				// we don't need to do anything to change the capture
				// status
				UIUtilities.showToast(this.getActivity(), getString(R.string.NetWork_Failure));
				break;
			case StreamServiceHandler.kEventTaskDoneResult_InvalidToken:
				UIUtilities.showToast(this.getActivity(), getString(R.string.Invalid_AccessToken));
				break;
			case StreamServiceHandler.kEventTaskDoneResult_ProgramFailed:
				UIUtilities.showToast(this.getActivity(), getString(R.string.Program_Failure));
				stopMediaRecordingAndStopPublish();
				break;
			case StreamServiceHandler.kEventTaskDoneResult_HttpBufferOverflow:
				UIUtilities.showToast(this.getActivity(), getString(R.string.Media_Http_Buffer_Overflow));
				stopMediaRecordingAndStopPublish();
				break;
			default:
				break;
			}
			break;
		}
		case StreamServiceHandler.kEventType_TransferredSeconds: {
			// upload time update, eventCode holds the seconds
			long h, m, s;
			// eventCode holds seconds: 4000 gives 1 h, (4000 - 3600) / 60 = 6 min and 40 s.
			h = eventCode / 3600;
			m = (eventCode - 3600 * h) / 60;
			s = eventCode - 3600 * h - 60 * m;
			getUploadingTimeView().setText(
					String.format("%s: [%02d:%02d:%02d]", getString(R.string.upload), h, m, s));
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Keeps mOrientation and the icon rotation in step with the device while the screen layout
	 * itself may be locked.
	 */
	class MyOrientationEventListener extends OrientationEventListener {
		public MyOrientationEventListener(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			// We keep the last known orientation. So if the user first orient
			// the camera then point the camera to floor or sky, we still have
			// the correct orientation.
			if (orientation == ORIENTATION_UNKNOWN)
				return;
			// The previous value is passed in so that CameraUtil can round relative to the current
			// one instead of jumping at every boundary.
			int newOrientation = CameraUtil.roundOrientation(orientation, mOrientation);
			if (mOrientation != newOrientation) {
				mOrientation = newOrientation;
				// Device orientation plus display rotation is the angle the icons are turned by.
				int compensation = mOrientation + CameraUtil.getDisplayRotation(CameraFragment.this.getActivity());
				setOrientationIndicator(compensation);
			}
		}
	}

	/**
	 * Angle the recording is tagged with. Front camera: (info.orientation - mOrientation + 360) %
	 * 360, so 270 and 90 give 180. Back camera: (info.orientation + mOrientation) % 360, so 90 and
	 * 270 give 0. An unknown orientation gives 0.
	 */
	private int getRotationDegree() {
		int rotation = 0;

		if (mOrientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
			CameraInfo info = CameraHolder.instance().getCameraInfo()[mCameraId];
			if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
				rotation = (info.orientation - mOrientation + 360) % 360;
			} else { // back-facing
				rotation = (info.orientation + mOrientation) % 360;
			}
		}
		return rotation;
	}

	/**
	 * Once the elapsed time reaches the limit the dialog is shown, and its continue button adds an
	 * hour. If the dialog is still open more than 10000 ms past the limit, at 3,610,001 ms for the
	 * first hour, it is dismissed, the recording is stopped through onCaptureButtonClicked and a
	 * final notice is shown.
	 */
	private void checkRecordingTimeout(long durationMS) {
		if (durationMS >= mNextRecordingTimeoutMS) {
			if (mRecordingTimeoutDialog == null) {
				mRecordingTimeoutDialog = new AlertDialog.Builder(this.getActivity()).setMessage(
						R.string.max_capture_duration_warning_a).setPositiveButton(R.string.continue_capture,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								mNextRecordingTimeoutMS += RECORDING_TIMEOUT_MS;
							}
						}).create();
				mRecordingTimeoutDialog.setCanceledOnTouchOutside(false);
			}
			if (!mRecordingTimeoutDialog.isShowing()) {
				mRecordingTimeoutDialog.show();
			} else if (durationMS - mNextRecordingTimeoutMS > 10000) {
				mRecordingTimeoutDialog.dismiss();
				onCaptureButtonClicked();
				new AlertDialog.Builder(CameraFragment.this.getActivity()).setMessage(
						R.string.max_capture_duration_warning_b).setPositiveButton(R.string.ok, null).create().show();
			}
		}
	}

	/**
	 * Created with the fragment, so its messages run on the thread that created it, and every case
	 * touches views or the camera.
	 */
	private class MainHandler extends android.os.Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INIT_PREVIEW_ORIENTATION: {
				initPreviewOrientation();
				break;
			}

			case UPDATE_RECORD_TIME: {
				updateRecordingTime();
				break;
			}
			case ENABLE_CAPTURE_BUTTON: {
				getCaptureButton().setEnabled(true);
				break;
			}
			case ENABLE_SHARE_BUTTON: {
				getShareButton().setEnabled(true);
				break;
			}

			case CLEAR_SCREEN_DELAY: {
				// Lets the screen turn off again.
				CameraFragment.this.getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;
			}
			case UPDATE_FEEDBACK_BUTTON_STATUS: {
				updateFeedbackButtonStatus();
				break;
			}
			}
		}
	}

}
