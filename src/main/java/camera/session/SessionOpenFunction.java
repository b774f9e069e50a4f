/*
 * An AsyncFunction step in a future chain. When the previous stage yields its value, it opens a
 * capture session by calling c on the stored h_2 with the device, the session configuration and
 * the output list captured at construction. The future that call returns becomes the result of
 * this step. The input is cast to a List, so a previous stage that yields anything else fails here
 * with ClassCastException.
 */
package camera.session;

import android.hardware.camera2.CameraDevice;

import androidx.camera.camera2.internal.compat.params.SessionConfigurationCompat;
import androidx.camera.camera2.internal.compat.workaround.WaitForRepeatingRequestStart;
import androidx.camera.camera2.internal.h_2;
import androidx.camera.core.impl.utils.futures.AsyncFunction;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

public final class SessionOpenFunction implements AsyncFunction {
    public final WaitForRepeatingRequestStart.OpenCaptureSession openSession;
    public final SessionConfigurationCompat config;
    public final List outputs;
    public final CameraDevice device;

    public SessionOpenFunction(h_2 openSession, CameraDevice device, SessionConfigurationCompat config, List outputs) {
        this.openSession = openSession;
        this.device = device;
        this.config = config;
        this.outputs = outputs;
    }

    @Override
    public ListenableFuture apply(Object input) {
        List deferrableSurfaces = (List)input;
        // This cast always succeeds, because the constructor accepts only an h_2 for this field.
        h_2 openSession = (h_2)this.openSession;
        SessionConfigurationCompat config = this.config;
        List outputs = this.outputs;
        return openSession.c(device, config, outputs);
    }
}
