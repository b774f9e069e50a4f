package com.ixravio.ion.imaging.capture;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.util.AndroidRuntimeException;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ixravio.ion.log.Logger;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Preview surface that sets focus mode, picture size, preview size and display orientation on the
 * supplied camera (the two-argument constructor opens camera 0, the rear one) in its constructor,
 * and restarts the preview on every surface change. It never releases the camera.
 */
final public class CameraPreviewSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private final static int minimumZoomLevel = 2;
    private final static float initialScaleFactor = 1.0F;
    private final static float scaleVariance = 0.1F;
    private final Camera camera;
    private final Context context;
    private final int cameraId;
    private final SurfaceHolder surfaceHolder;
    private CameraConfiguration cameraConfiguration;
    private float scaleFactor = initialScaleFactor;
    private OrientationEventListener orientationEventListener;
    private ScaleGestureDetector scaleDetector;

    public CameraPreviewSurfaceView(final CameraConfiguration cameraConfiguration, final Context context) {
        this(cameraConfiguration, context, Camera.CameraInfo.CAMERA_FACING_BACK, Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK));
    }

    public CameraPreviewSurfaceView(final CameraConfiguration cameraConfiguration, final Context context,
                                    final int cameraId, final Camera camera) {
        super(context);

        this.context = context;
        this.cameraId = cameraId;
        this.camera = camera;
        this.cameraConfiguration = cameraConfiguration;
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);

        Camera.Parameters params;

        // Returning here skips size selection and leaves orientationEventListener and
        // scaleDetector unset.
        try {
            params = camera.getParameters();
        } catch (RuntimeException e) {
            Logger.i("CameraPreviewSurfaceView", "Unable to get camera parameters to set focus mode: " + e.getMessage());
            return;
        }

        if (params.getSupportedFocusModes().contains(
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else {
            Logger.i("CameraPreviewSurfaceView", "Device does not support continuous autofocus!");
        }

        try {
            camera.setParameters(params);
        } catch (RuntimeException e) {
            Logger.e("CameraPreviewSurfaceView", "Continuous autofocus could not be set: " + e.getMessage());
        }

        // Picture size must be set first, because setOptimalPreviewSize matches preview sizes
        // against the picture size already on the camera. If getPictureSize returns null,
        // setOptimalPictureSize throws AndroidRuntimeException out of this constructor.
        setOptimalPictureSize();
        setOptimalPreviewSize();

        // enable display orientation change if supported
        orientationEventListener = new OrientationEventListener(this.context, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                setCameraDisplayOrientation();
            }
        };

        // Without an orientation sensor, display orientation is updated only from surfaceChanged.
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        }

        scaleDetector = new ScaleGestureDetector(this.context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(final ScaleGestureDetector detector) {
                // The factor accumulates during a gesture and is clamped to 0.9..1.1. handleZoom
                // multiplies the current zoom by it on every event, so zoom compounds, for example
                // 10 -> 11 -> 13 at 1.1.
                scaleFactor *= detector.getScaleFactor();
                scaleFactor = Math.max(initialScaleFactor - scaleVariance, Math.min(scaleFactor, initialScaleFactor + scaleVariance)); //only increase/decrease by minor amount.
                handleZoom();
                invalidate();
                return true;
            }

            @Override
            public void onScaleEnd(final ScaleGestureDetector detector) {
                // Reset so the next gesture starts from 1.0 instead of the last clamped value.
                scaleFactor = initialScaleFactor;
            }
        });
    }

    /**
     * Determines the picture size we should use for a camera.
     *
     * @param cameraParams camera parameters used to retrieve supported picture sizes
     * @return size object with the proper picture size.  Returns null if the camera hardware fails
     */
    private Camera.Size getPictureSize(final Camera.Parameters cameraParams) {
        // Sorting mutates the list returned by getSupportedPictureSizes. An empty list makes
        // get(size - 1) throw IndexOutOfBoundsException.
        final float desiredAspectRatio = 4.0F / 3.0F;
        final List<Camera.Size> pictureSizes = cameraParams.getSupportedPictureSizes();

        // List will be null if camera hardware has failed and we should return immediately
        if (pictureSizes == null) {
            return null;
        }

        // smallest to largest order
        Collections.sort(pictureSizes, new PictureSizeComparator());

        // default to largest size in the rare case the entire list ends up being filtered out
        Camera.Size bestSize = pictureSizes.get(pictureSizes.size() - 1);

        final int requestedDimension = Math.max(cameraConfiguration.getImageWidth(), cameraConfiguration.getImageHeight());
        for (final Camera.Size size : pictureSizes) {
            final float aspectRatio = ((float) Math.max(size.width, size.height)) / Math.min(size.width, size.height);
            // Select first 4:3 resolution that supports the requested dimension
            if (aspectRatio == desiredAspectRatio && size.width >= requestedDimension) {
                bestSize = size;
                break;
            }
        }
        return bestSize;
    }

    /**
     * Sets the display orientation for this camera.
     */
    private void setCameraDisplayOrientation() {
        if (camera == null) {
            return;
        }

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        try {
            Camera.getCameraInfo(cameraId, cameraInfo);
        } catch (RuntimeException e) {
            Logger.e("CameraPreviewSurfaceView", "Failed to retrieve info for camera " + cameraId + ": " + e.getMessage());
            return;
        }

        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRotation returns 0..3, so this gives degrees, for example 1 -> 90.
        final int rotation = wm.getDefaultDisplay().getRotation() * 90;
        final int degrees;
        final int result;

        // Back camera, orientation 90, rotation 90: (90 - 90 + 360) % 360 = 0. Front camera,
        // orientation 270, rotation 0: result 270, degrees (360 - 270) % 360 = 90. Picture
        // rotation uses the unmirrored result value.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (cameraInfo.orientation + rotation) % 360;
            degrees = (360 - result) % 360;
        } else {
            result = (cameraInfo.orientation - rotation + 360) % 360;
            degrees = result;
        }
        try {
            camera.setDisplayOrientation(degrees);
            final Camera.Parameters parameters = camera.getParameters();
            parameters.setRotation(result);
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            Logger.e("CameraPreviewSurfaceView", "Display orientation could not be set: " + e.getMessage());
        }
    }

    /**
     * Uses the current view size, so before layout both dimensions are 0 and the portrait branch
     * sets 0x0. The ratio is picture width / height. With 1600x1200 (1.333) and a 1000x600 layout,
     * landscape gives 800x600; a portrait width of 600 gives height 800.
     */
    private void setFitToFillAspectRatio() {
        Camera.Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            Logger.i("CameraPreviewSurfaceView", "Unable to get camera parameters to calculate preview ratio" + e.getMessage());
            return;
        }

        int pictureWidth = parameters.getPictureSize().width;
        int pictureHeight = parameters.getPictureSize().height;

        int layoutHeight = this.getHeight();
        int layoutWidth = this.getWidth();
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();

        //This is a "fit to fill" camera: the layout is sized from the space designated for the camera
        //so that the picture aspect ratio is preserved (black borders can be shown on {at least} 1 side)

        float layoutAspectRatio = (float) pictureWidth / pictureHeight;
        if (layoutWidth > layoutHeight) {
            // Landscape
            layoutParams.width = (int) (layoutHeight * layoutAspectRatio);
            layoutParams.height = layoutHeight;
        } else {
            // Portrait
            layoutParams.width = layoutWidth;
            layoutParams.height = (int) (layoutWidth * layoutAspectRatio);
        }
        this.setLayoutParams(layoutParams);
    }

    /**
     * Set camera parameters to maximize picture quality
     */
    private void setOptimalPictureSize() {
        Camera.Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            Logger.i("CameraPreviewSurfaceView", "Unable to get camera parameters to set optimal picture size: " + e.getMessage());
            return;
        }

        // Null only when the camera reports no supported picture sizes.
        final Camera.Size bestSize = getPictureSize(parameters);
        if (bestSize == null) {
            Logger.i("CameraPreviewSurfaceView", "Unable to set optimal picture size since camera failed");
            throw new AndroidRuntimeException("Camera module failed");
        }

        parameters.setPictureSize(bestSize.width, bestSize.height);

        try {
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            Logger.e("CameraPreviewSurfaceView", "Optimal picture size could not be set: " + e.getMessage());
        }
    }

    /**
     * Set best preview size (NOT the same as the Picture Size)
     */
    private void setOptimalPreviewSize() {
        Camera.Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            Logger.i("CameraPreviewSurfaceView", "Unable to get camera parameters to set optimal preview size: " + e.getMessage());
            return;
        }

        final int pictureWidth = parameters.getPictureSize().width;
        final int pictureHeight = parameters.getPictureSize().height;
        final float pictureAspectRatio = ((float) Math.max(pictureWidth, pictureHeight)) / Math.min(pictureWidth, pictureHeight);
        // iterate through the available preview sizes and set the first one that matches the picture aspect ratio
        for (final Camera.Size size : parameters.getSupportedPreviewSizes()) {
            final float previewAspectRatio = ((float) Math.max(size.width, size.height)) / Math.min(size.width, size.height);
            if (previewAspectRatio == pictureAspectRatio) {
                parameters.setPreviewSize(size.width, size.height);
                try {
                    camera.setParameters(parameters);
                } catch (RuntimeException e) {
                    Logger.e("CameraPreviewSurfaceView", "Optimal preview size could not be set: " + e.getMessage());
                }
                break;
            }
        }
    }

    /**
     * Stops the preview and detaches callbacks but does not release the camera. The null check
     * covers a constructor that returned early.
     */
    public void cleanup() {
        camera.stopPreview();
        this.getHolder().removeCallback(this);

        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
    }

    /**
     * Called to handle zoom.  No camera preview update seems to be necessary.
     */
    public void handleZoom() {
        Camera.Parameters params;
        try {
            params = camera.getParameters();
        } catch (RuntimeException e) {
            Logger.i("CameraPreviewSurfaceView", "Unable to get camera parameters to handle zoom: " + e.getMessage());
            return;
        }

        if (!params.isZoomSupported()) {
            return;
        }

        // Shrinks round down: 3 * 0.95 = 2.85 becomes 2. Growth
        // rounds up: 10 * 1.05 = 10.5 becomes 11.
        int zoom = params.getZoom();
        int maxZoom = params.getMaxZoom();

        // Scale the current zoom, keeping the value in range
        zoom = (int) (scaleFactor < initialScaleFactor ? Math.floor(zoom * scaleFactor) : Math.ceil(zoom * scaleFactor));
        // The floor of minimumZoomLevel keeps zoom from sticking at 0, since 0 times any factor
        // stays 0.
        zoom = Math.max(minimumZoomLevel, Math.min(zoom, maxZoom));
        params.setZoom(zoom);

        try {
            camera.setParameters(params);
        } catch (RuntimeException e) {
            Logger.i("CameraPreviewSurfaceView", "Unable to set zoom parameters: " + e.getMessage());
        }
    }

    /**
     * On Touch event, pass to the scaleDetector to calculate zoom
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Always consumes the event, so parent views never receive touches on the preview.
        if (scaleDetector != null) {
            scaleDetector.onTouchEvent(event);
        }
        return true;
    }

    /**
     * The preview must be stopped before changing orientation or display, then restarted.
     * setFitToFillAspectRatio runs only if setPreviewDisplay succeeded, but startPreview is
     * attempted either way.
     */
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int w, final int h) {
        // if preview can't be changed, do nothing
        if (surfaceHolder.getSurface() == null) {
            return;
        }

        // stop preview before making changes
        camera.stopPreview();

        setCameraDisplayOrientation();

        // start preview with new settings
        try {
            camera.setPreviewDisplay(holder);
            setFitToFillAspectRatio();
        } catch (IOException e) {
            Logger.e("CameraPreviewSurfaceView", "Error setting camera preview: " + e.getMessage());
        }

        try {
            camera.startPreview();
        } catch (RuntimeException e) {
            Logger.e("CameraPreviewSurfaceView", "Error starting camera preview: " + e.getMessage());
        }
    }

    /**
     * Catches every exception, including IOException from setPreviewDisplay and RuntimeException
     * from startPreview.
     */
    public void surfaceCreated(final SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Logger.e("CameraPreviewSurfaceView", "Error setting camera preview: " + e.getMessage());
        }
    }

    public void surfaceDestroyed(final SurfaceHolder holder) {
        //empty. Take care of releasing the Camera preview in your activity.
    }

}
