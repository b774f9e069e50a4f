/*
 * Runs one camera session per resumed state: onResume picks and opens a camera and adds a preview
 * view, and onPause tears both down. Switching camera or resolution repeats the same
 * release-then-open pair. The five buttons reach handleClick, which branches on the view id. A
 * shot hands the camera's JPEG bytes to a worker thread that rotates, scales and re-encodes them
 * in processPicture, then posts the result to the main thread, where pictureProcessed shows it and
 * notifies every listener. cameraId survives each release, so resuming reopens the camera last
 * chosen.
 */
package com.ixravio.ion.imaging.capture;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ixravio.ion.error.OnClickDispatcher;
import com.ixravio.ion.log.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoShort;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

/**
 * Camera screen on the {@link Camera} API: live preview, shutter, torch and camera switch, then the
 * taken picture with accept / reject. Listeners get the processed JPEG and the user's choice.
 */
public class CameraFragment extends Fragment implements CameraFragmentBase {
    private static final String TAG = CameraFragment.class.getSimpleName();

    /**
     * Notified in the order added; nothing removes a listener.
     */
    private final List<CameraFragmentListener> listeners = new ArrayList<>();
    CameraConfiguration configuration;
    private Camera camera;
    /**
     * -1 means no camera chosen yet; openCamera then picks one by the configured facing.
     */
    private int cameraId = -1;
    private CameraPreviewSurfaceView preview;
    /**
     * Once set it stays set, so every later opening also uses the largest picture size.
     */
    private boolean maximumResolution;
    /**
     * Desired torch state; updateTorch applies it, and openCamera sets it back to off for each new
     * camera.
     */
    boolean torchOn;

    private FrameLayout previewContainer;
    private ImageView previewImageView;
    private View flashView;
    private View processingSpinner;
    private View shutterContainer;
    private View acceptRejectContainer;
    View torchToggle;
    View flipCamera;

    /**
     * The camera can be used when the device has one and the app holds the camera permission.
     */
    public static boolean canUseCameraFragment(final Context context) {
        return Camera.getNumberOfCameras() > 0
                && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reached from the buttons wired in bindViews; any other view id does nothing.
     */
    public static void handleClick(final CameraFragment fragment, final View view) {
        final int id = view.getId();
        if (id == R.id.shutter_button) {
            fragment.takePicture();
        } else if (id == R.id.accept_button) {
            for (CameraFragmentListener listener : fragment.listeners) {
                listener.onAcceptPressed();
            }
        } else if (id == R.id.reject_button) {
            fragment.reset();
            for (CameraFragmentListener listener : fragment.listeners) {
                listener.onRejectPressed();
            }
        } else if (id == R.id.torch_toggle) {
            fragment.torchOn = !fragment.torchOn;
            fragment.updateTorch();
        } else if (id == R.id.flip_camera) {
            fragment.releaseCamera();
            // Cycles through all cameras: with two cameras, id 1 becomes (1 + 1) % 2 = 0. The
            // camera is released first because a Camera cannot be opened again while this fragment
            // holds it.
            fragment.cameraId = (fragment.cameraId + 1) % Camera.getNumberOfCameras();
            fragment.openCamera();
        }
    }

    /**
     * Turns a taken JPEG upright (and mirrored for a front camera), scales it to the configured size
     * and encodes it with the configured quality. The camera's EXIF is kept, without its
     * orientation. Returns null when the data is no image.
     */
    static ByteArrayOutputStream processPicture(final byte[] data, final int degrees, final boolean mirror,
                                                final CameraConfiguration configuration) {
        // An empty callback buffer gives null, which pictureProcessed treats as a failed shot.
        if (data == null || data.length == 0) {
            return null;
        }
        final Bitmap bitmap = ImageTools.transformImage(data, configuration.getImageWidth(), configuration.getImageHeight(),
                degrees, false, true, mirror);
        final ByteArrayOutputStream jpeg = ImageTools.createJPEG(bitmap, configuration.getJpegImageQuality());
        // EXIF is read from the camera's original bytes and written onto the new JPEG.
        final TiffOutputSet exif = ExifHelper.readExif(data);
        if (exif == null) {
            return jpeg;
        }
        // The pixels are already rotated by degrees, so a kept orientation tag would make viewers
        // rotate the image a second time.
        if (exif.getRootDirectory() != null) {
            exif.getRootDirectory().removeField(TiffTagConstants.TIFF_TAG_ORIENTATION);
        }
        // The empty map adds no tags beyond those read from the camera.
        final ByteArrayOutputStream withExif = ExifHelper.updateExifMetaData(exif, jpeg, Collections.<TagInfoShort, Short>emptyMap());
        // If writing the EXIF fails, the picture is still delivered without it.
        return (withExif != null) ? withExif : jpeg;
    }

    @Override
    public void addCameraFragmentListener(final CameraFragmentListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();
        // Without arguments or a configuration in them, the defaults of CameraConfiguration apply.
        configuration = (arguments != null) ? arguments.<CameraConfiguration>getParcelable(ImageCaptureConstants.CAMERA_CONFIGURATION_KEY) : null;
        if (configuration == null) {
            configuration = new CameraConfiguration();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // In the upside-down rotations the buttons are laid out the other way round.
        final int rotation = requireActivity().getWindowManager().getDefaultDisplay().getRotation();
        // At 180 or 270 degrees the reverse layout is inflated instead.
        final View view = inflater.inflate((rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270)
                ? R.layout.fragment_capture_reverse : R.layout.fragment_capture, container, false);
        previewContainer = view.findViewById(R.id.camera_preview);
        bindViews(view, new OnClickDispatcher(1, this));
        return view;
    }

    /**
     * Looks up the views around the preview and sends the clicks of its buttons to the dispatcher.
     */
    void bindViews(final View view, final OnClickDispatcher clickListener) {
        previewImageView = view.findViewById(R.id.preview_image_view);
        flashView = view.findViewById(R.id.flash_view);
        processingSpinner = view.findViewById(R.id.processing_spinner);
        shutterContainer = view.findViewById(R.id.shutter_button_container);
        acceptRejectContainer = view.findViewById(R.id.accept_reject_container);
        torchToggle = view.findViewById(R.id.torch_toggle);
        flipCamera = view.findViewById(R.id.flip_camera);
        // All five buttons share the one dispatcher, so their clicks arrive at handleClick.
        for (int id : new int[] {R.id.shutter_button, R.id.accept_button, R.id.reject_button, R.id.torch_toggle, R.id.flip_camera}) {
            view.findViewById(id).setOnClickListener(clickListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opening here and releasing in onPause frees the camera for other apps whenever this
        // screen is not in front.
        openCamera();
    }

    @Override
    public void onPause() {
        releaseCamera();
        super.onPause();
    }

    /**
     * Back to the live preview for the next picture.
     */
    @Override
    public void reset() {
        // Can run after the view is gone, for example from a late picture result; the view fields
        // would then be stale.
        if (getView() == null) {
            return;
        }
        previewImageView.setImageBitmap(null);
        previewImageView.setVisibility(View.GONE);
        processingSpinner.setVisibility(View.GONE);
        acceptRejectContainer.setVisibility(View.GONE);
        shutterContainer.setVisibility(View.VISIBLE);
        if (camera != null) {
            try {
                // The Camera API stops the preview when a picture is taken, so it must be started
                // again for the next shot.
                camera.startPreview();
            } catch (RuntimeException e) {
                Logger.e(TAG, "Could not restart the preview: " + e.getMessage());
            }
        }
    }

    /**
     * Pictures are taken at the largest size the camera supports. Applies to the next opening of
     * the camera, or reopens an open one.
     */
    public void setMaximumResolution() {
        maximumResolution = true;
        if (camera != null) {
            releaseCamera();
            openCamera();
        }
    }

    void openCamera() {
        // The search runs only once; later openings reuse the chosen or cycled id.
        if (cameraId < 0) {
            final int facing = configuration.isEnableFrontCamera() ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            final Camera.CameraInfo info = new Camera.CameraInfo();
            for (int id = 0; id < Camera.getNumberOfCameras() && cameraId < 0; id++) {
                Camera.getCameraInfo(id, info);
                // The loop stops at the first match because the condition checks cameraId. With a
                // front camera at 0 and a back one at 1, asking for the back camera sets -1 then
                // 1.
                cameraId = (info.facing == facing) ? id : -1;
            }
            // No camera with the wanted facing exists.
            if (cameraId < 0) {
                // Falls back to the first camera; a missing rear camera is worth telling.
                cameraId = 0;
                if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    showMessage(R.string.no_rear_camera_title, R.string.no_rear_camera_text, false);
                }
            }
        }
        try {
            camera = Camera.open(cameraId);
            if (maximumResolution) {
                // The configuration takes the size the comparator ranks highest, so the preview
                // built next and later pictures both use it.
                final Camera.Size largest = Collections.max(camera.getParameters().getSupportedPictureSizes(), new PictureSizeComparator());
                configuration.setImageWidth(largest.width);
                configuration.setImageHeight(largest.height);
            }
            preview = new CameraPreviewSurfaceView(configuration, requireContext(), cameraId, camera);
            previewContainer.addView(preview);
        } catch (RuntimeException e) {
            Logger.e(TAG, "Could not open camera " + cameraId + ": " + e.getMessage());
            releaseCamera();
            showMessage(R.string.cannot_access_camera_title, R.string.cannot_access_camera_message, true);
            return;
        }
        // getSupportedFlashModes returns null when the camera has no flash, hence the null check.
        final List<String> flashModes = camera.getParameters().getSupportedFlashModes();
        torchToggle.setVisibility((configuration.torchControlVisible && flashModes != null
                && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) ? View.VISIBLE : View.GONE);
        flipCamera.setVisibility(Camera.getNumberOfCameras() > 1 ? View.VISIBLE : View.GONE);
        // A newly opened camera starts with its flash off, so the state is reset to match.
        torchOn = false;
        updateTorch();
    }

    private void releaseCamera() {
        if (preview != null) {
            preview.cleanup();
            previewContainer.removeView(preview);
            preview = null;
        }
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    private void updateTorch() {
        // The button's look is updated before the early return, so it reflects torchOn even when
        // nothing can be switched.
        torchToggle.setAlpha(torchOn ? 1f : 0.5f);
        if (camera == null || torchToggle.getVisibility() != View.VISIBLE) {
            return;
        }
        try {
            final Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            Logger.e(TAG, "Could not switch the torch: " + e.getMessage());
        }
    }

    void takePicture() {
        if (camera == null) {
            return;
        }
        showCapturing();
        final Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Front camera pictures are mirrored so the result matches what the user saw on screen.
        final boolean mirror = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        try {
            // Only the JPEG callback is given; the shutter and raw callbacks are null.
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(final byte[] data, final Camera takingCamera) {
                    // Decoding and encoding run off the main thread; the result comes back to it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The rotation comes from the EXIF orientation of the camera's own
                            // bytes.
                            final ByteArrayOutputStream jpeg = processPicture(data, ExifHelper.getOrientation(data), mirror, configuration);
                            // Views may only be touched on the main thread, so the result is
                            // posted there.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    pictureProcessed(jpeg);
                                }
                            });
                        }
                    }).start();
                }
            });
        } catch (RuntimeException e) {
            Logger.e(TAG, "Could not take a picture: " + e.getMessage());
            // Brings the shutter back, since showCapturing has already hidden it.
            reset();
        }
    }

    /**
     * While a picture is taken the shutter is hidden, the spinner shows and the screen flashes.
     */
    void showCapturing() {
        shutterContainer.setVisibility(View.GONE);
        processingSpinner.setVisibility(View.VISIBLE);
        flashView.setVisibility(View.VISIBLE);
        // The white flash view stays visible for 150 ms.
        flashView.postDelayed(new Runnable() {
            @Override
            public void run() {
                flashView.setVisibility(View.GONE);
            }
        }, 150);
    }

    void pictureProcessed(final ByteArrayOutputStream jpeg) {
        // Processing may finish after the view is destroyed; the result is then dropped and no
        // listener is told.
        if (getView() == null) {
            return;
        }
        if (jpeg == null) {
            Logger.e(TAG, "The camera gave no picture");
            reset();
            return;
        }
        processingSpinner.setVisibility(View.GONE);
        // The preview shows the processed JPEG decoded back, which is exactly what listeners
        // receive.
        previewImageView.setImageBitmap(ImageTools.createBitmap(jpeg.toByteArray()));
        previewImageView.setVisibility(View.VISIBLE);
        acceptRejectContainer.setVisibility(View.VISIBLE);
        for (CameraFragmentListener listener : listeners) {
            listener.onPictureTaken(jpeg);
        }
    }

    /**
     * With finish true, any dismissal, by the button or otherwise, ends the activity; the button
     * itself only closes the dialog.
     */
    private void showMessage(final int titleId, final int messageId, final boolean finish) {
        new AlertDialog.Builder(requireContext()).setTitle(titleId).setMessage(messageId)
                .setPositiveButton(R.string.alert_confirm, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        // The fragment may already be detached when the dialog goes away.
                        if (finish && getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                })
                .show();
    }
}
