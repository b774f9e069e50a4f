/*
 * Holds the string keys used to pass capture settings and identifiers between components, and the
 * capture type enumeration with its integer mapping.
 */
package com.ixravio.ion.imaging.capture;

final public class ImageCaptureConstants {
    public static final String CAMERA_CONFIGURATION_KEY = "CAMERA_CONFIGURATION_KEY";
    public static final String CAMERA_PREFERENCES_KEY = "CAMERA_PREFERENCES_KEY";
    public static final String CONTENT_TYPE_KEY = "contentType";
    public static final String ENABLE_FRONT_CAMERA_KEY = "enableFrontCamera";
    public static final String SHOW_IMAGE_DETAILS_KEY = "showDetails";
    public static final String SKIP_UPLOAD_TO_CAMMS_KEY = "skipUploadToCamms";
    public static final String PICTURE_RESOLUTION_KEY = "resolution";
    public static final String DEMOGRAPHICS_VISIBILITY_KEY = "showDemographics";

    public static final String IMAGE_DETAILS_TITLE_KEY = "IMAGE_DETAILS_TITLE_KEY";

    public static final String WORKFLOW_TYPE_KEY = "workflowType";

    public static final String CAPTURE_TYPE_KEY = "captureType";

    public static final String PATIENT_ID_KEY = "patientId";
    public static final String ENCOUNTER_ID_KEY = "encounterId";
    public static final String METADATA_OPTIONS_KEY = "options";

    public static final String DISMISS_IMMEDIATE_KEY = "dismissImmediate";

    /**
     * Defines the capture types
     */
    public enum CAPTURE_TYPE {
        PatientPhotoCaptureType,
        ClinicalPhotoCaptureType,
        GenericPhotoCaptureType,
        UnknownCaptureType;

        /**
         * Set from the ordinal, so reordering or inserting constants changes the integers that
         * getValue returns and that fromInt expects.
         */
        private final int value;

        CAPTURE_TYPE() {
            value = this.ordinal();
        }

        /**
         * Maps 0, 1 and 2 to the first three types. Any other integer, including 3 and negative
         * values, gives UnknownCaptureType, so fromInt(x.getValue()) returns x for every constant.
         */
        public static CAPTURE_TYPE fromInt(final int i) {
            switch (i) {
                case 0:
                    return PatientPhotoCaptureType;
                case 1:
                    return ClinicalPhotoCaptureType;
                case 2:
                    return GenericPhotoCaptureType;
            }
            return UnknownCaptureType;
        }

        public int getValue() {
            return value;
        }
    }
}
