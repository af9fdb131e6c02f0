package com.elromex.live255.camera;

/**
 * Exception for disabled {@link android.hardware.Camera}.
 */
public class CameraDisabledException extends Exception {
	/**
	 * Fixed serialization id for this exception type.
	 */
	private static final long serialVersionUID = 6876579759546077038L;
}
