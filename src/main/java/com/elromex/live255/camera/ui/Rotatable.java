package com.elromex.live255.camera.ui;

/**
 * Interface for Camera UI which can be rotated.
 */
public interface Rotatable {
    /**
     * Notifies the Camera UI that the orientation has been changed.
     *
     * @param orientation the target orientation.
     * @param animation {@code true} to enable animation.
     */
    void setOrientation(int orientation, boolean animation);
}
