/*
 * Examines each completed capture result and resolves the completer pending in control.g with
 * null. It acts only when the result's request carries a TagBundle whose "Camera2CameraControl"
 * entry equals that completer's hashCode. g is cleared before the completer is resolved, so a
 * second result with the same tag finds g null and does nothing.
 */
package camera.control;

import android.hardware.camera2.TotalCaptureResult;

import androidx.camera.camera2.internal.Camera2CameraControlImpl;
import androidx.camera.camera2.interop.Camera2CameraControl;
import androidx.camera.core.impl.TagBundle;
import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class CaptureRequestTagListener implements Camera2CameraControlImpl.CaptureResultListener {
    public final Camera2CameraControl control;

    public CaptureRequestTagListener(Camera2CameraControl camera2CameraControl) {
        control = camera2CameraControl;
    }

    @Override
    public final boolean a(TotalCaptureResult totalCaptureResult) {
        CallbackToFutureAdapter.Completer completer = null;
        // With no pending completer there is nothing to match, so the tag is not read at all.
        if (control.g != null) {
            Object tag = totalCaptureResult.getRequest().getTag();
            if (tag instanceof TagBundle) {
                Integer num = (Integer) ((TagBundle) tag).a.get("Camera2CameraControl");
                if (num != null) {
                    // Matching on the hashCode ties the result to this exact completer, so results
                    // tagged with any other value leave g pending.
                    if (num.equals(control.g.hashCode())) {
                        completer = control.g;
                        control.g = null;
                    }
                }
            }
        }
        // The completer is resolved only after g is cleared, so g never still points at an already
        // completed completer.
        if (completer != null) {
            completer.a(null);
        }
        // Returns false for every result, whether or not a match was found.
        return false;
    }
}
