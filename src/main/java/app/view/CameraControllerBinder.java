/*
 * Links a CameraController to two callbacks. As a function, it stores a ProcessCameraProvider on
 * the controller and then calls the controller's e with null. As a rotation listener, it passes
 * each new rotation to the controller's use cases.
 */
package app.view;

import androidx.arch.core.util.Function;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.CameraController;
import androidx.camera.view.RotationProvider;

public final class CameraControllerBinder
    implements Function<ProcessCameraProvider, Void>, RotationProvider.Listener {

    public final CameraController controller;

    public CameraControllerBinder(final CameraController controller) {
        this.controller = controller;
    }

    @Override
    public Void apply(final ProcessCameraProvider provider) {
        // The provider is stored before e(null) runs, and the function returns null because its
        // Void result carries no value.
        controller.j = provider;
        controller.e(null);
        return null;
    }

    /** Turns the controller's use cases to the device's new rotation. */
    @Override
    public void onRotationChanged(final int rotation) {
        // The same rotation value goes to image analysis, image capture and video capture, in that
        // order.
        controller.mImageAnalysis.setTargetRotation(rotation);
        controller.mImageCapture.setTargetRotation(rotation);
        controller.mVideoCapture.setTargetRotation(rotation);
    }
}
