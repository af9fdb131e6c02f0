package com.elromex.live255.camera;

import android.hardware.Camera;

import com.elromex.libbridge.StreamServiceHandler;

/**
 * Throttles camera preview frames before passing them to the stream service.
 */
public class VideoFrameHandler implements Camera.PreviewCallback{
	
	private long mStartTime;
	private long mPrevFrameTime = -1;

	@Override
	public void onPreviewFrame(final byte[] frame, final Camera camera) {
		// -1 marks that no frame has been fed yet; the first frame sets the start time.
		if(mPrevFrameTime > -1) {
			final long now = System.nanoTime();
			// Drop frames arriving less than 80 ms after the previously fed one.
			if((now - mPrevFrameTime) / 1000000 >= 80) {
				// Timestamp is milliseconds since the first frame, e.g. 2.5 s later gives 2500.
				StreamServiceHandler.FeedVideoFrame((int)((now - mStartTime) / 1000000), 
								  					frame, 
								  					frame.length);
				mPrevFrameTime = now; 
			}
		} else {
			// start feed video frame
			mStartTime = System.nanoTime(); 
			mPrevFrameTime = mStartTime;

			// feed the first frame.
			StreamServiceHandler.FeedVideoFrame(0, frame, frame.length);
		}
	}

}
