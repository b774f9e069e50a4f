/*
 * Supplies CameraX with a Camera2 surface manager built from the context, camera manager object
 * and camera id set it is given. A CameraUnavailableException during construction is rethrown
 * wrapped in an InitializationException, with the original as its cause; any other exception
 * passes through unchanged.
 */
package app.camera.providers;

import android.content.Context;

import androidx.camera.camera2.internal.Camera2DeviceSurfaceManager;
import androidx.camera.core.CameraUnavailableException;
import androidx.camera.core.InitializationException;
import androidx.camera.core.impl.CameraDeviceSurfaceManager;

import java.util.Set;

/**
 * Creates a {@link Camera2DeviceSurfaceManager}, reporting camera access failures as
 * {@link InitializationException}.
 */
public final class Camera2SurfaceManagerProvider implements CameraDeviceSurfaceManager.Provider {

    @Override
    public final Camera2DeviceSurfaceManager newInstance(Context context, Object cameraManager, Set availableCameraIds) throws InitializationException {
        try {
            return new Camera2DeviceSurfaceManager(context, cameraManager, availableCameraIds);
        } catch (CameraUnavailableException exception) {
            throw new InitializationException(exception);
        }
    }
}
