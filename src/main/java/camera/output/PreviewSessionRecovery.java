/*
 * On a session error, checks the preview with h for the stored camera id. If the check passes, it
 * builds a session config through x with the stored config and resolution, calls k on the result,
 * passes that to w and then calls j. If h returns false, the preview is left as it is. The
 * constructor captures the camera id, config and resolution, so a rebuild uses those values even
 * if the preview's own settings have since changed.
 */
package camera.output;

import android.util.Size;

import androidx.camera.core.Preview;
import androidx.camera.core.impl.PreviewConfig;
import androidx.camera.core.impl.SessionConfig;

public final class PreviewSessionRecovery implements SessionConfig.ErrorListener {
    public final Preview preview;
    public final String cameraId;
    public final PreviewConfig config;
    public final Size resolution;

    public PreviewSessionRecovery(Preview preview, String str, PreviewConfig previewConfig, Size size) {
        this.preview = preview;
        cameraId = str;
        config = previewConfig;
        resolution = size;
    }

    @Override
    public final void a() {
        Preview.Defaults defaults = Preview.r;
        Preview preview = this.preview;
        String cameraId = this.cameraId;
        if (preview.h(cameraId)) {
            preview.w(preview.x(cameraId, config, resolution).k());
            preview.j();
        }
    }
}
