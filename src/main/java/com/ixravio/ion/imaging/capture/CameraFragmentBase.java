/*
 * Methods a camera fragment exposes for adding a CameraFragmentListener and for resetting.
 */
package com.ixravio.ion.imaging.capture;

public interface CameraFragmentBase {
    void addCameraFragmentListener(CameraFragmentListener listener);
    void reset();
}
