package com.ixravio.ion.imaging.capture;

import java.io.ByteArrayOutputStream;

/**
 * Callback interface for camera fragments
 */
public interface CameraFragmentListener {

    /**
     * A user has indicated a desire to use the image
     */
    void onAcceptPressed();
    /**
     * A user has indicated a desire to reject the image
     */
    void onRejectPressed();

    /**
     * Receives the data of a newly captured picture as an in-memory stream.
     */
    void onPictureTaken(ByteArrayOutputStream data);
}
