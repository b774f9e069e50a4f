/*
 * A Runnable that delivers a fixed TransformationInfo to a listener on whatever executor runs it.
 * Both modes make the same onTransformationInfoUpdate call, so mode does not change the delivery.
 */
package camera.output;

import androidx.camera.core.SurfaceRequest;

public final class TransformationDispatcher implements Runnable {
    public final SurfaceRequest.TransformationInfo info;
    public final SurfaceRequest.TransformationInfoListener listener;
    public final int mode;

    public TransformationDispatcher(SurfaceRequest.TransformationInfoListener transformationInfoListener, SurfaceRequest.TransformationInfo transformationInfo, int mode) {
        this.mode = mode;
        listener = transformationInfoListener;
        info = transformationInfo;
    }

    public final void run() {
        if (mode != 0) {
            listener.onTransformationInfoUpdate(info);
        } else {
            listener.onTransformationInfoUpdate(info);
        }
    }
}
