/*
 * Resolves a CallbackToFutureAdapter future for a capture-request option change by wrapping its
 * completer in a CompleterTask, running that task on control.d, and returning a label for the
 * future. Mode 0 passes kind 0 and labels the future "addCaptureRequestOptions". Any other mode
 * passes kind 1 and labels it "clearCaptureRequestOptions".
 */
package camera.control;

import androidx.camera.camera2.interop.Camera2CameraControl;
import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class CaptureRequestOptionsResolver implements CallbackToFutureAdapter.Resolver {
    public final int mode;
    public final Camera2CameraControl control;

    public CaptureRequestOptionsResolver(Camera2CameraControl control, int i) {
        this.mode = i;
        this.control = control;
    }

    @Override
    public final String b(CallbackToFutureAdapter.Completer completer) {
        if (mode == 0) {
            Camera2CameraControl camera2CameraControl = control;
            // getClass() throws NullPointerException on a null control, so that fault shows up
            // here rather than later inside the scheduled task.
            camera2CameraControl.getClass();
            CompleterTask nativeTask = new CompleterTask(control, completer, 0);
            camera2CameraControl.d.execute(nativeTask);
            return "addCaptureRequestOptions";
        }
        // Every mode other than 0 reaches this branch, so a mode of 2 also takes the clear path.
        Camera2CameraControl camera2CameraControl = control;
        camera2CameraControl.getClass();
        CompleterTask nativeTask = new CompleterTask(control, completer, 1);
        camera2CameraControl.d.execute(nativeTask);
        return "clearCaptureRequestOptions";
    }
}
