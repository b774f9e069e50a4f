/*
 * Acts as a capture result listener. For each result, it runs a static check on the camera
 * control, passing the result and the frame number fixed at construction, and hands null to the
 * completer when the check answers true. The check's answer is also returned to whatever delivers
 * the results.
 */
package app.camera.callbacks;

import android.hardware.camera2.TotalCaptureResult;

import androidx.camera.camera2.internal.Camera2CameraControlImpl;
import androidx.concurrent.futures.CallbackToFutureAdapter;

/**
 * Completes the completer once a capture result reaches the target frame number.
 */
public final class CaptureFrameListener implements Camera2CameraControlImpl.CaptureResultListener {

    public CaptureFrameListener(long targetFrameNumber, CallbackToFutureAdapter.Completer completer) {
        this.targetFrameNumber = targetFrameNumber;
        this.completer = completer;
    }

    @Override
    public final boolean a(TotalCaptureResult result) {
        var hasReached = Camera2CameraControlImpl.o(result, this.targetFrameNumber);
        if (hasReached) {
            this.completer.a(null);
        }
        return hasReached;
    }

    public final long targetFrameNumber;
    public final CallbackToFutureAdapter.Completer completer;
}
