package com.ixravio.ion.imaging.capture;

import android.content.res.Configuration;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Size;

/**
 *  Data container for camera fragment configuration
 */
public class CameraConfiguration  implements Parcelable{

    /**
     * Order is significant: CameraLaunchManager picks an entry by its index in values(), so 0 is
     * 1200x1600, 1 is 200x200 and 2 is 120x160. Reordering or inserting entries changes what
     * existing "resolution" values select.
     */
    public enum PictureResolution {
        Size1200x1600(1200, 1600),
        Size200x200(200, 200),
        Size120x160(120, 160);

        private final int height;
        private final int width;

        /**
         * Arguments are width then height, so Size1200x1600 is 1200 wide and 1600 high, which is
         * portrait.
         */
        PictureResolution(int width, int height) {
            this.height = height;
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }
    }

    // Default resolution
    private final static int DEFAULT_IMAGE_WIDTH = PictureResolution.Size1200x1600.getWidth();
    /**
     * The defaults are the largest entry, 1200 wide by 1600 high.
     */
    private final static int DEFAULT_IMAGE_HEIGHT = PictureResolution.Size1200x1600.getHeight();

    private ImageCaptureConstants.CAPTURE_TYPE captureType;
    private String contentType;
    private String encounterId;
    /**
     * This field is public and is written directly by CameraLaunchManager, with no setter.
     */
    public boolean demographicsVisible = true;
    private boolean dismissImmediate;
    private boolean enableFrontCamera;
    private int imageHeight;
    private int imageWidth;
    private int jpegImageQuality;
    private String patientId;
    private boolean showImageDetailsDialog;
    private boolean skipUploadToCamms;
    public boolean torchControlVisible = true;
    private String workflowType;

    /**
     * Defaults apply until a setter overrides them. patientId, encounterId and contentType stay
     * null here.
     */
    public CameraConfiguration()
    {
        demographicsVisible = true;
        torchControlVisible = true;
        imageWidth = DEFAULT_IMAGE_WIDTH;
        imageHeight = DEFAULT_IMAGE_HEIGHT;
        captureType = ImageCaptureConstants.CAPTURE_TYPE.UnknownCaptureType;
        // The default JPEG quality is 90.
        jpegImageQuality = 90;
        showImageDetailsDialog = true;
        dismissImmediate = false;
        enableFrontCamera = false;
        skipUploadToCamms = false;
        workflowType = null;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them, or every later value
     * shifts. A boolean travels as one byte, and any nonzero byte reads as true.
     */
    private CameraConfiguration(Parcel source) {
        demographicsVisible = source.readByte() == 0 ? false : true;
        torchControlVisible = source.readByte() == 0 ? false : true;
        imageWidth = source.readInt();
        imageHeight = source.readInt();
        jpegImageQuality = source.readInt();
        patientId = source.readString();
        encounterId = source.readString();
        contentType = source.readString();
        // The capture type travels as its int value and is mapped back with fromInt.
        captureType = ImageCaptureConstants.CAPTURE_TYPE.fromInt(source.readInt());
        showImageDetailsDialog = source.readByte() == 0 ? false : true;
        dismissImmediate = source.readByte() == 0 ? false : true;
        enableFrontCamera = source.readByte() == 0 ? false : true;
        skipUploadToCamms = source.readByte() == 0 ? false : true;
        workflowType = source.readString();
    }

    /**
     * Android requires this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<CameraConfiguration> CREATOR = new Parcelable.Creator<CameraConfiguration>() {
        public CameraConfiguration createFromParcel(Parcel source) {
            return new CameraConfiguration(source);
        }

        public CameraConfiguration[] newArray(int size) {
            return new CameraConfiguration[size];
        }
    };

    /**
     * No file descriptors are written, so this is 0.
     */
    public int describeContents() {
        return 0;
    }

    public ImageCaptureConstants.CAPTURE_TYPE getCaptureType() {
        return captureType;
    }
    public String getContentType() {
        return contentType;
    }
    public String getEncounterId() {
        return encounterId;
    }
    public int getImageHeight() {
        return imageHeight;
    }
    public int getImageWidth() {
        return imageWidth;
    }
    public int getJpegImageQuality() {
        return jpegImageQuality;
    }
    public String getPatientId() {
        return patientId;
    }

    /**
     * Fetch a size object that represents the resolution requested for pictures taken by the camera.
     * Size orientation depends on the display orientation provided.
     * @param displayOrientation Base this size on a portrait or landscape orientation?
     * @return Size object representing the desired resolution in the desired orientation.
     */
    public Size getSizePerOrientation(int displayOrientation) {
        // The stored width and height are treated as unordered. Landscape puts the longer side
        // first, and anything else puts the shorter side first. For example, 1200x1600 gives
        // 1600x1200 in landscape and 1200x1600 otherwise.
        Size size;

        if(displayOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            size = new Size(Math.max(imageWidth,imageHeight), Math.min(imageWidth, imageHeight));
        }
        else {
            // Any value other than ORIENTATION_LANDSCAPE falls through to portrait, including
            // ORIENTATION_UNDEFINED.
            size = new Size(Math.min(imageWidth, imageHeight), Math.max(imageWidth, imageHeight));
        }
        return size;
    }

    public String getWorkflowType() {
        return workflowType;
    }

    /**
     * Indicates whether or not the front camera should be used when launching the camera.
     * @return whether or not the front camera should be used when launching the camera.
     */
    public boolean isEnableFrontCamera() {
        return enableFrontCamera;
    }

    /**
     * Indicates whether or not the image details dialog should be shown when launching the camera.
     * @return whether or not the image details dialog should be shown when launching the camera.
     */
    public boolean isShowImageDetailsDialog() {
        return showImageDetailsDialog;
    }

    /**
     * Indicates whether the captured image will skip being uploaded to CAMMS or not.
     * @return true when the captured image will skip upload to CAMMS, false when it will be uploaded.
     */
    public boolean isSkipUploadToCamms() {
        return skipUploadToCamms;
    }

    /**
     * Only the patient photo type has side effects. Setting any other type later does not restore
     * the flags or content type it overwrote.
     */
    public void setCaptureType(ImageCaptureConstants.CAPTURE_TYPE captureType) {
        this.captureType = captureType;

        // A patient photo dismisses immediately, without the image details dialog
        // or demographics, and always uses the person photo content type
        if (captureType == ImageCaptureConstants.CAPTURE_TYPE.PatientPhotoCaptureType)
        {
            dismissImmediate = true;
            showImageDetailsDialog = false;
            demographicsVisible = false;
            contentType="PERSON_PHOTO";
        }
    }
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
    public void setDismissImmediate(boolean dismissImmediate) {
        this.dismissImmediate = dismissImmediate;
    }

    /**
     * Determines whether or not the front camera should be used when the camera is launched.
     * @param enableFrontCamera Should the front camera be used when the camera is launched?
     */
    public void setEnableFrontCamera(boolean enableFrontCamera) {
        this.enableFrontCamera = enableFrontCamera;
    }
    public void setEncounterId(String encounterId) {
        this.encounterId = encounterId;
    }
    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }
    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }
    public void setJpegImageQuality(int jpegImageQuality) {
        this.jpegImageQuality = jpegImageQuality;
    }
    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }
    /**
     * Set the image resolution from a PictureResolution value.
     * @param pictureResolution Specified enum-based resolution.
     */
    public void setPictureResolution(PictureResolution pictureResolution) {
        // This replaces both dimensions, discarding any earlier setImageWidth or setImageHeight
        // values.
        imageWidth = pictureResolution.getWidth();
        imageHeight = pictureResolution.getHeight();
    }

    /**
     * Determines whether or not image details dialog should be shown when the camera is launched.
     * @param showImageDetailsDialog Should image details dialog should be shown when the camera is launched?
     */
    public void setShowImageDetailsDialog(boolean showImageDetailsDialog) {
        this.showImageDetailsDialog = showImageDetailsDialog;
    }

    /**
     * Determines whether or not to skip uploading the image to CAMMS.
     * @param skipUploadToCamms Determines whether or not this image should be skipped during upload to CAMMS.
     */
    public void setSkipUploadToCamms(boolean skipUploadToCamms) {
        this.skipUploadToCamms = skipUploadToCamms;
    }

    public void setWorkflowType(String workflowType) {
        this.workflowType = workflowType;
    }

    public boolean shouldDismissImmediate() {
        return dismissImmediate;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor's read order field for field.
        dest.writeByte((byte) (demographicsVisible ? 1 : 0));
        dest.writeByte((byte) (torchControlVisible ? 1 : 0));
        dest.writeInt(imageWidth);
        dest.writeInt(imageHeight);
        dest.writeInt(jpegImageQuality);
        // A null String is written and read back as null.
        dest.writeString(patientId);
        dest.writeString(encounterId);
        dest.writeString(contentType);
        // captureType is written through getValue(), so it must be non-null when parceled. The
        // constructor starts it at UnknownCaptureType.
        dest.writeInt(captureType.getValue());
        dest.writeByte((byte) (showImageDetailsDialog ? 1 : 0));
        dest.writeByte((byte) (dismissImmediate ? 1 : 0));
        dest.writeByte((byte) (enableFrontCamera ? 1 : 0));
        dest.writeByte((byte) (skipUploadToCamms ? 1 : 0));
        dest.writeString(workflowType);
    }
}
