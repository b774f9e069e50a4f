/*
 * Releases a Surface and its SurfaceTexture once a surface request reports its result.
 */
package app.surface;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import androidx.camera.core.SurfaceRequest;
import androidx.core.util.Consumer;

public final class SurfaceReleaser implements Consumer<SurfaceRequest.Result> {

    public final Surface surface;
    public final SurfaceTexture surfaceTexture;

    public SurfaceReleaser(final Surface surface, final SurfaceTexture surfaceTexture) {
        this.surface = surface;
        this.surfaceTexture = surfaceTexture;
    }

    @Override
    public void accept(final SurfaceRequest.Result result) {
        // The result's content is ignored, so both are released for any outcome; the Surface goes
        // before the SurfaceTexture, and a null field would throw NullPointerException.
        surface.release();
        surfaceTexture.release();
    }
}
