/*
 * An OpenGL ES 2 surface view whose renderer exposes a SurfaceTexture, and which turns a video
 * rotation plus full-screen state into a rotation angle and two scale factors for that renderer.
 * setVideoRotation picks the angle and, in full screen, gets the factors from four helpers that
 * compare the ratio Y / X of the given full-screen size with the 4:3 default ratio. If either size
 * is zero or negative, each helper returns 1. The landscape helpers return the portrait helpers'
 * results swapped: the portrait left-right value is the landscape top-bottom value and the
 * reverse.
 */
package com.elromex.live255.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class VideoPlayerGLSurfaceView  extends GLSurfaceView {
	
	/**
	 * Public, static and not final, so assigning it changes the result of all four ratio helpers.
	 */
	public static float kVideoDefaultWidthHeightRatio = 4.0f / 3.0f;
	
	public enum VideoRotation{
		VideoRotation_0, VideoRotation_90, VideoRotation_180, VideoRotation_270,
	}
	
	MyRenderer mRenderer;
	
	public VideoPlayerGLSurfaceView(Context context) {
		 this(context, null);
	 }

	 public VideoPlayerGLSurfaceView(Context context, AttributeSet attrs) {
		 super(context, attrs);
		 init();
	 }
	 
	 private void init() {
		 // Must be set before setRenderer, which GLSurfaceView requires.
		 setEGLContextClientVersion(2);
		 
		 mRenderer = new MyRenderer();
		 setRenderer(mRenderer);
	 }
	 
	 /**
	  * Only delegates; GLSurfaceView expects the host to forward its pause and resume calls here.
	  */
	 @Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	 
	public SurfaceTexture getSurfaceTexture(){
		return mRenderer.getSurfaceTexture();
	}
	
	/**
	 * Not full screen gives factors 1,1 for 0 and 180, and 16/9,1 for 90 and 270. Rotations 90 and
	 * 270 ignore isFullScreenLandscape and always use portrait ratios with angles 270 and 90; 0
	 * and 180 in portrait full screen also shift to 270 and 90. A null rotation makes no renderer
	 * call.
	 */
	public void setVideoRotation(VideoRotation videoPlayerRotation, boolean isFullScreen, float fullScreen_Portait_Right_Bottom_X, float fullScreen_Portait_Left_Top_Y, boolean isFullScreenLandscape){
		if (videoPlayerRotation == VideoRotation.VideoRotation_0){
			if (isFullScreen) {
				if (isFullScreenLandscape) {
					mRenderer.setRotation(0, getLandscapeFullScreenLeftRightRatio(fullScreen_Portait_Right_Bottom_X, fullScreen_Portait_Left_Top_Y), getLandscapeFullScreenTopBottomRatio(fullScreen_Portait_Right_Bottom_X, fullScreen_Portait_Left_Top_Y));
				}
				else{ //portait
					mRenderer.setRotation(270, getPortaitFullScreenLeftRightRatio(fullScreen_Portait_Right_Bottom_X, fullScreen_Portait_Left_Top_Y), getPortaitFullScreenTopBottomRatio(fullScreen_Portait_Right_Bottom_X, fullScreen_Portait_Left_Top_Y));
				}
		    }
			else{
				mRenderer.setRotation(0, 1, 1);
			}
		}
		else if(videoPlayerRotation == VideoRotation.VideoRotation_90){
			if (isFullScreen) {
				mRenderer.setRotation(270,  getPortaitFullScreenLeftRightRatio(fullScreen_Portait_Right_Bottom_X, fullScreen_Portait_Left_Top_Y), getPortaitFullScreenTopBottomRatio(fullScreen_Portait_Right_Bottom_X, fullScreen_Portait_Left_Top_Y));
			}
			else{
				mRenderer.setRotation(270,  16.0f / 9.0f, 1);	
			}
				
		}
		else if(videoPlayerRotation == VideoRotation.VideoRotation_180){
			if (isFullScreen) {
				if (isFullScreenLandscape) {
					mRenderer.setRotation(180, getLandscapeFullScreenLeftRightRatio(fullScreen_Portait_Right_Bottom_X, fullScreen_Portait_Left_Top_Y), getLandscapeFullScreenTopBottomRatio(fullScreen_Portait_Right_Bottom_X, fullScreen_Portait_Left_Top_Y));
				}
				else{
					mRenderer.setRotation(90,  getPortaitFullScreenLeftRightRatio(fullScreen_Portait_Right_Bottom_X, fullScreen_Portait_Left_Top_Y), getPortaitFullScreenTopBottomRatio(fullScreen_Portait_Right_Bottom_X, fullScreen_Portait_Left_Top_Y));
				}
			}
			else{
				mRenderer.setRotation(180, 1, 1);
			}
		}
		else if(videoPlayerRotation == VideoRotation.VideoRotation_270){
			if (isFullScreen) {
				mRenderer.setRotation(90,  getPortaitFullScreenLeftRightRatio(fullScreen_Portait_Right_Bottom_X, fullScreen_Portait_Left_Top_Y), getPortaitFullScreenTopBottomRatio(fullScreen_Portait_Right_Bottom_X, fullScreen_Portait_Left_Top_Y));
			}
			else{
				mRenderer.setRotation(90,  16.0f / 9.0f, 1);	
			}
		}
	}
	
	/**
	 * Example: X=1080, Y=1920 gives r=1.778, above 1.333, so 1 is returned; X=Y=1080 gives r=1, so
	 * 4/3 × 1 = 1.333 is returned.
	 */
	private float getPortaitFullScreenLeftRightRatio(float fullScreen_Portait_Right_Bottom_X, float fullScreen_Portait_Left_Top_Y){
		float left_right_ratio = 1.0f;
		if (fullScreen_Portait_Right_Bottom_X > 0  && fullScreen_Portait_Left_Top_Y > 0) {
			if (fullScreen_Portait_Left_Top_Y / fullScreen_Portait_Right_Bottom_X > kVideoDefaultWidthHeightRatio){
				left_right_ratio = 1.0f;
			}
			else{
				left_right_ratio = kVideoDefaultWidthHeightRatio * fullScreen_Portait_Left_Top_Y / fullScreen_Portait_Right_Bottom_X;
			}
		}
		
		return left_right_ratio;
	}
	
	/**
	 * With X=1080, Y=1920, r=1.778 gives 1.778 / 1.333 = 1.333; any r at or below 4/3 gives 1, so
	 * one of the two portrait factors is always 1.
	 */
	private float getPortaitFullScreenTopBottomRatio(float fullScreen_Portait_Right_Bottom_X, float fullScreen_Portait_Left_Top_Y){
		float top_bottom_ratio = 1.0f;
		
		if (fullScreen_Portait_Right_Bottom_X > 0  && fullScreen_Portait_Left_Top_Y > 0) {
			if (fullScreen_Portait_Left_Top_Y / fullScreen_Portait_Right_Bottom_X > kVideoDefaultWidthHeightRatio) {
				top_bottom_ratio = fullScreen_Portait_Left_Top_Y / fullScreen_Portait_Right_Bottom_X / kVideoDefaultWidthHeightRatio;
			}
			else{
				top_bottom_ratio = 1.0f;
			}
		}
		
		return top_bottom_ratio;
	}
	
	
	/**
	 * Same formula as the portrait top-bottom ratio: X=1080, Y=1920 gives 1.333.
	 */
	private float getLandscapeFullScreenLeftRightRatio(float fullScreen_Portait_Right_Bottom_X, float fullScreen_Portait_Left_Top_Y){
		float left_right_ratio = 1.0f;
		if (fullScreen_Portait_Right_Bottom_X > 0  && fullScreen_Portait_Left_Top_Y > 0) {
			if (fullScreen_Portait_Left_Top_Y / fullScreen_Portait_Right_Bottom_X > kVideoDefaultWidthHeightRatio){
				left_right_ratio = fullScreen_Portait_Left_Top_Y / fullScreen_Portait_Right_Bottom_X / kVideoDefaultWidthHeightRatio;
			}
			else{
				left_right_ratio = 1.0f;
			}
		}
		
		return left_right_ratio;
	}
	
	/**
	 * Same formula as the portrait left-right ratio: X=Y=1080 gives 1.333, while r above 4/3 gives
	 * 1.
	 */
	private float getLandscapeFullScreenTopBottomRatio(float fullScreen_Portait_Right_Bottom_X, float fullScreen_Portait_Left_Top_Y){
		float top_bottom_ratio = 1.0f;
		
		if (fullScreen_Portait_Right_Bottom_X > 0  && fullScreen_Portait_Left_Top_Y > 0) {
			if (fullScreen_Portait_Left_Top_Y / fullScreen_Portait_Right_Bottom_X > kVideoDefaultWidthHeightRatio) {
				top_bottom_ratio = 1.0f;
			}
			else{
				top_bottom_ratio = kVideoDefaultWidthHeightRatio * fullScreen_Portait_Left_Top_Y / fullScreen_Portait_Right_Bottom_X;
			}
		}
			
		return top_bottom_ratio;
	}


}
