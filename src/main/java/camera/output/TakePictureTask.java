/*
 * Holds the image capture, executor and callback fixed at construction, and makes one takePicture
 * call each time it runs. Running the same instance twice starts two captures that report to the
 * same callback on the same executor.
 */
package camera.output;

import androidx.camera.core.ImageCapture;

import java.util.concurrent.Executor;

/**
 * Defers imageCapture.takePicture with the caller's executor and callback until whichever thread
 * runs this task.
 */
public final class TakePictureTask implements Runnable {
    public final Executor executor;
    public final ImageCapture.OnImageCapturedCallback callback;
    public final ImageCapture imageCapture;

    public TakePictureTask(ImageCapture imageCapture, Executor executor, ImageCapture.OnImageCapturedCallback onImageCapturedCallback) {
        this.imageCapture = imageCapture;
        this.executor = executor;
        callback = onImageCapturedCallback;
    }

    public final void run() {
        imageCapture.takePicture(executor, callback);
    }
}
