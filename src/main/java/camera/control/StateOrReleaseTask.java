/*
 * A Runnable with two kinds, chosen by which constructor is used. Kind 1 releases a MediaCodec
 * when flag is true. Kind 0 copies flag into field a of a Camera2CameraControl, and only acts when
 * the value changes. A change to true schedules a CameraControlTask on the impl's executor c when
 * b is set, then clears b. A change to false cancels and drops the completer pending in g.
 */
package camera.control;

import android.media.MediaCodec;

import androidx.camera.camera2.internal.Camera2CameraControlImpl;
import androidx.camera.camera2.interop.Camera2CameraControl;
import androidx.camera.core.VideoCapture;
import androidx.concurrent.futures.CallbackToFutureAdapter;

import app.camera.callbacks.CameraControlTask;

import strutil.StringBuilders;

public final class StateOrReleaseTask implements Runnable {
    public final boolean flag;
    public final Object target;
    public final int kind;

    public StateOrReleaseTask(boolean flag, MediaCodec codec) {
        kind = 1;
        this.flag = flag;
        target = codec;
    }

    public StateOrReleaseTask(Camera2CameraControl camera2CameraControl, boolean flag) {
        kind = 0;
        target = camera2CameraControl;
        this.flag = flag;
    }

    public void run() {
        switch (kind) {
            case 1:
                VideoCapture.Defaults defaults = VideoCapture.z;
                Object obj = target;
                // With flag false the codec is neither released nor touched, so the task does
                // nothing.
                if (flag) {
                    MediaCodec mediaCodec = (MediaCodec) obj;
                    // A null codec is skipped, so a task built with one does nothing even when
                    // flag is true.
                    if (mediaCodec != null) {
                        mediaCodec.release();
                    }
                    return;
                }
                return;
            default:
                Camera2CameraControl camera2CameraControl = (Camera2CameraControl) target;
                // Repeating the current value is a no-op, so g is cancelled only on a change from
                // true to false. For example, two false runs in a row cancel only once.
                if (camera2CameraControl.a != flag) {
                    camera2CameraControl.a = flag;
                    if (flag) {
                        // With b false, a change to true only records a and schedules nothing.
                        if (camera2CameraControl.b) {
                            Camera2CameraControlImpl camera2CameraControlImpl = camera2CameraControl.c;
                            camera2CameraControlImpl.getClass();
                            CameraControlTask task = new CameraControlTask(camera2CameraControlImpl, 1);
                            camera2CameraControlImpl.c.execute(task);
                            // Clearing b after queuing means a later change to true schedules
                            // another task only if b has been set again.
                            camera2CameraControl.b = false;
                            return;
                        }
                        return;
                    }
                    CallbackToFutureAdapter.Completer completer = camera2CameraControl.g;
                    if (completer != null) {
                        // The completer is cancelled before g is nulled, so anyone waiting on it
                        // sees a cancellation rather than a future that never finishes.
                        StringBuilders.cancelCompleter("The camera control has became inactive.", completer);
                        camera2CameraControl.g = null;
                    }
                    return;
                }
        }
    }
}
