/*
 * Low-pass filters accelerometer samples: each new reading contributes kFilterConstant of its
 * value and the running value keeps the rest, so outputs start near zero and settle toward steady
 * readings over many samples.
 */
package com.elromex.live255.utils;

public class AccelerometerFilter {
	public void addAcceleration(float x, float y, float z) {    
		mX = x * kFilterConstant + mX * (1.0F - kFilterConstant);
		mY = y * kFilterConstant + mY * (1.0F - kFilterConstant);
		mZ = z * kFilterConstant + mZ * (1.0F - kFilterConstant);
	}

	public float getX() {
		return mX;
	}

	public float getY() {
		return mY;
	}

	public float getZ() {
		return mZ;
	}

	@Override
	public String toString() {
		return " x = " + mX + ", y = " + mY + ", z =" + mZ;
	}

	private float mX;
	private float mY;
	private float mZ;
	private static float kFilterConstant = 0.07692308F;
}
