/*
 * A Runnable that passes a stored completer to control.b on whichever executor runs it.
 * CaptureRequestOptionsResolver creates it with kind 0 or kind 1. Both kinds make the same call,
 * so kind does not change what run does.
 */
package camera.control;

import androidx.camera.camera2.interop.Camera2CameraControl;
import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class CompleterTask implements Runnable {
    public final Camera2CameraControl control;
    public final CallbackToFutureAdapter.Completer completer;
    public final int kind;

    public CompleterTask(Camera2CameraControl camera2CameraControl, CallbackToFutureAdapter.Completer completer, int i) {
        kind = i;
        control = camera2CameraControl;
        this.completer = completer;
    }

    public void run() {
        if (kind == 1) {
            control.b(completer);
            return;
        }
        control.b(completer);
    }
}
