package com.ixravio.ion.imaging.capture;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.ByteArrayOutputStream;

/**
 * Helper methods for manipulating images.
 */
@Instrumented
public final class ImageTools {


    /**
     * Private constructor to avoid instantiation.
     */
    private ImageTools() {
        // avoid instantiation
    }

    /**
     * Creates a Bitmap object from the supplied byte array, correcting for any rotation indicated by the EXIF data.
     *
     * @param imageData
     *        The image data to create the Bitmap from.
     * @return a Bitmap representing the image data.
     */
    public static Bitmap createBitmap(final byte[] imageData) {
        // Decoding and the EXIF read both work from the same bytes, so the orientation always
        // matches this bitmap.
        Bitmap bitmap = BitmapFactoryInstrumentation.decodeByteArray(imageData, 0, imageData.length);

        // Passed straight to preRotate as degrees, so 0 leaves the pixels unrotated.
        int orientation = ExifHelper.getOrientation(imageData);
        Matrix matrix = new Matrix();
        matrix.preRotate(orientation);

        // Uses the whole source rectangle; the matrix alone sets the output size, so a 90 or 270
        // degree turn swaps width and height. The true flag filters the result when it is
        // transformed.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);
        return bitmap;
    }

    /**
     * Converts an Android Bitmap into a JPEG byte stream.
     *
     * @param bitmap
     *            The bitmap to convert.
     * @param quality
     *            The quality level to use.
     * @return A ByteArrayOutputStream with the data
     */
    public static ByteArrayOutputStream createJPEG(final Bitmap bitmap, final int quality) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);

        return bos;
    }

    /**
     * Scales an image from a given width and height, preserving the aspect ratio of the source image.
     *
     * @param imageData
     *            The image data to scale.
     * @param targetWidth
     *            The target width.
     * @param targetHeight
     *            The target height.
     * @param mirror
     *            Whether to mirror the image. When mirroring, the image is not scaled.
     * @param rotate
     *            Whether to rotate the image based on the EXIF data.
     * @return the new image
     */
    public static Bitmap scaleImage(final byte[] imageData, final int targetWidth,
            final int targetHeight, final boolean mirror, final boolean rotate) {
        Bitmap bitmap = BitmapFactoryInstrumentation.decodeByteArray(imageData, 0, imageData.length);

        // If the image is in an alternate aspect ratio, then adjust the ratio to maintain aspect
        // ratio
        int width =
                bitmap.getWidth() > bitmap.getHeight() ? (int) ((float) targetHeight * bitmap.getWidth() / bitmap.getHeight())
                        : targetWidth;
        // Landscape sources keep targetHeight and derive width; all others keep targetWidth and
        // derive height. E.g. a 4000x3000 source with target 1280x960 gives width 960*4000/3000 =
        // 1280, height 960.
        int height =
                bitmap.getWidth() > bitmap.getHeight() ? targetHeight
                        : (int) ((float) targetWidth * bitmap.getHeight() / bitmap.getWidth());

        Matrix matrix = new Matrix();

        int sourceWidth = bitmap.getWidth();
        int sourceHeight = bitmap.getHeight();
        // Scale only when the size differs. When mirroring, the scale is never set, so the output
        // keeps the source size.
        if (sourceWidth != width || sourceHeight != height) {
            if (!mirror) {
                matrix.setScale((float) width / (float) sourceWidth, (float) height / sourceHeight);
            }
        }

        if (rotate) {
            int orientation = ExifHelper.getOrientation(imageData);
            // preRotate puts the rotation ahead of the scale set above, so source points are
            // rotated first and then scaled.
            matrix.preRotate(orientation);
        }

        if (mirror) {
            boolean isLandscape = bitmap.getWidth() > bitmap.getHeight();
            // Landscape images flip across the vertical axis, others across the horizontal axis.
            // Being a pre-step, the flip is applied before the rotation and the scale.
            matrix.preScale(isLandscape ? -1f : 1f, isLandscape ? 1f : -1f);
        }

        return Bitmap.createBitmap(bitmap, 0, 0, sourceWidth, sourceHeight, matrix, true);
    }

    /**
     * Scales a bitmap preserving aspect ratio. Landscape bitmaps take the target height, all
     * others take the target width.
     *
     * @param bitmap
     *            The bitmap to scale.
     * @param targetWidth
     *            The width used for bitmaps that are not landscape.
     * @param targetHeight
     *            The height used for landscape bitmaps.
     * @return The scaled Bitmap.
     */
    public static Bitmap scaleImageAspectFit(final Bitmap bitmap, final int targetWidth,
            final int targetHeight) {
        // The long side over the short side, so always at least 1. E.g. 4000x3000 gives 1.333.
        float ratio =
                Math.max((float) bitmap.getWidth() / (float) bitmap.getHeight(), (float) bitmap.getHeight()
                        / (float) bitmap.getWidth());
        float width;
        float height;
        // Square bitmaps take the else branch and come out targetWidth by targetWidth.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            height = targetHeight;
            // Cast to int, so the result is truncated. E.g. height 960 with ratio 1.333 gives
            // width 1280.
            width = (int) (height * ratio);
        } else {
            width = targetWidth;
            height = (int) (width * ratio);
        }

        return Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
    }

    /**
     * Scales an image from a given width and height, preserving the aspect ratio of the source image.
     *
     * @param imageData
     *            The image data to scale.
     * @param targetWidth
     *            The target width.
     * @param targetHeight
     *            The target height.
     * @param degrees
     *            The number of degrees by which the image should be rotated.
     * @param sizeSameAsBuffer
     *            If this is true, the image is not scaled.
     * @param keepSourceOrientation
     *            Whether to rotate the image by {@code degrees}.
     * @param mirror
     *            Whether to mirror the image.
     * @return A rotated, mirrored, and scaled as necessary Bitmap.
     */
    public static Bitmap transformImage(final byte[] imageData, final int targetWidth, final int targetHeight,
                                      final float degrees, final boolean sizeSameAsBuffer, final boolean keepSourceOrientation,
                                      final boolean mirror) {
        Bitmap bitmap = BitmapFactoryInstrumentation.decodeByteArray(imageData, 0, imageData.length);

        Matrix matrix = new Matrix();

        int sourceWidth = bitmap.getWidth();
        int sourceHeight = bitmap.getHeight();
        // Skips scaling when each source side already equals one of the target sides, in either
        // orientation.
        if (!sizeSameAsBuffer && (!(sourceWidth == targetWidth || sourceWidth == targetHeight)
                || !(sourceHeight == targetWidth || sourceHeight == targetHeight))) {
            float scaleX = 1f;
            float scaleY = 1f;
            float sourceRatio = (float) sourceWidth / sourceHeight;
            if (bitmap.getWidth() > bitmap.getHeight()) {
                // The longer target side goes to the source's long side, and the other axis keeps
                // the source ratio. E.g. 4000x3000 with target 1280x960: scaleX = 1280/4000 =
                // 0.32, scaleY = 1280*0.75/3000 = 0.32.
                float requestedSize = targetWidth > targetHeight ? targetWidth : targetHeight;
                scaleX = requestedSize / (float) sourceWidth;
                float requestedRatio = 1 / sourceRatio;
                scaleY = (requestedSize * requestedRatio) / sourceHeight;
            } else {
                float requestedSize = targetWidth > targetHeight ? targetWidth : targetHeight;
                // Same rule for portrait and square sources. E.g. 3000x4000: scaleY = 1280/4000 =
                // 0.32, scaleX = 1280*0.75/3000 = 0.32.
                scaleY = requestedSize / (float) sourceHeight;
                scaleX = (requestedSize * sourceRatio) / sourceWidth;
            }

            matrix.setScale(scaleX, scaleY);
        }

        if (keepSourceOrientation) {
            matrix.preRotate(degrees);
        }

        if (mirror) {
            // The flip is applied before the rotation. At exactly 90 or 270 degrees the source y
            // axis is flipped, which ends up horizontal once rotated; any other angle flips x.
            matrix.preScale((degrees == 90 || degrees == 270) ? 1f : -1f, degrees == 90 || degrees == 270 ? -1f : 1f);
        }

        return Bitmap.createBitmap(bitmap, 0, 0, sourceWidth, sourceHeight, matrix, true);
    }
}
