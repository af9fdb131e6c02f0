/*
 * Checked exception that wraps the underlying cause of a camera hardware failure.
 */
package com.elromex.live255.camera;

/**
 * Exception for camera hardware failures.
 */
public class CameraHardwareException extends Exception {
	private static final long serialVersionUID = 6289753623203992328L;

	public CameraHardwareException(final Throwable th) {
		super(th);
	}
}
