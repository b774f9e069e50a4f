package app.camera.callbacks;

import androidx.camera.camera2.internal.Camera2CameraControlImpl;

/**
 * Runs one of two actions on the camera control, chosen by the task kind.
 */
public final class CameraControlTask implements Runnable {

    public CameraControlTask(Camera2CameraControlImpl cameraControl, int taskKind) {
        this.taskKind = taskKind;
        this.cameraControl = cameraControl;
    }

    @Override
    public final void run() {
        // Only kind 0 runs the first action. Every other value, including negatives, runs the
        // second.
        switch (this.taskKind) {
            case 0 -> this.cameraControl.d(this.cameraControl.m.h);
            default -> this.cameraControl.t();
        }
    }

    public final int taskKind;
    public final Camera2CameraControlImpl cameraControl;
}
