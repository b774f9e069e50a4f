package com.ixravio.ion.security.authentication;

import android.content.Intent;

import androidx.activity.result.ActivityResult;

/**
 * Intents received from/sent to external parties. Supplied public static constants that can be used to compile
 * intent-filters with actions which the ION Security component can handle and respond to appropriately.
 */
public final class AuthenticationConstants {
    public static final String LOGIN_REQUEST_ACTION = "com.ixravio.ion.security.LOGIN_REQUEST_ACTION";

    public static final String JOINED_ACTION = "com.ixravio.ion.security.JOINED_ACTION";

    public static final String REAUTHENTICATION_ACTION = "com.ixravio.ion.security.REAUTHENTICATION_ACTION";

    public static final String AUTHENTICATION_ACTION = "com.ixravio.ion.security.AUTHENTICATION_ACTION";

    public static final String UNLOCK_BYPASS_ACTION = "com.ixravio.ion.security.UNLOCK_BYPASS_ACTION";

    public static final String EXTRA_IS_APP_IN_BACKGROUND = "com.ixravio.ion.security.background.extra.IS_APP_IN_BACKGROUND";

    public static final String ACTION_APP_IN_BACKGROUND = "com.ixravio.ion.security.action.APP_IN_BACKGROUND";

    /**
     * A hidden, internal-use-only force-logout action intent.
     *<br></br>
     * This intent should not be caught/filtered; as it is intended for internal use only to indicate that
     * an ION session should be forcibly terminated.
     *<br></br>
     * The only supported usages are:
     *<br></br>
     *<ol>
     * <li>Starting force-logout to initiate a forced logoff from the user's session.</li>
     * <li>Receiving notification that force-logout is complete - to confirm that the user's
     * session was properly logged off.</li>
     * </ol>
     */
    public static final String FORCE_LOGOUT_ACTION = "com.ixravio.ion.security.FORCE_LOGOUT_ACTION";

    public static final String FINISH_ACTION = "com.ixravio.ion.security.FINISH_ACTION";
    /**
     * The value has no package prefix, so it is a different action string from
     * FORCE_LOGOUT_ACTION, and an intent filter for one does not match the other.
     */
    public static final String FORCE_LOGOUT_REQUEST_ACTION = "FORCE_LOGOUT_ACTION";
    public static final String FORCE_LOGOUT_START_ACTION = "FORCE_LOGOUT_START_ACTION";

    /**
     * Intent-extra identifier carrying the integer request code of a started activity.
     */
    public static final String REQUEST_CODE = "REQUEST_CODE";

    /**
     * Indicates that the login request is the default; fully ordinary; request.
     */
    public static final int LOGIN_REQUEST_DEFAULT = 201;

    /**
     * Indicates that de-provisioning has occurred and the associated user should be logged off.
     */
    public static final int LOGIN_REQUEST_DEPROVISIONING = 202;

    /**
     * Indicates that a re-authentication request has been made (presumably the user's password has expired).
     */
    public static final int LOGIN_REQUEST_REAUTHENTICATION = 203;

    /**
     * Wraps an activity result together with the request code carried in its data intent.
     */
    public static class IonActivityResult {

        private Intent data;
        /**
         * Stays -1 when the result is null, when it has no data intent, or when the data intent
         * has no REQUEST_CODE extra.
         */
        private int requestCode=-1;                  //initialize to indicate invalid
        private int resultCode;

        /**
         * A null result leaves data null, requestCode -1 and resultCode 0, which equals
         * Activity.RESULT_CANCELED.
         */
        public IonActivityResult(ActivityResult result){
            if (result != null){
                data = result.getData();
                if (data != null){
                    // Only the returned intent is read. The request code comes back only if the
                    // finishing activity put REQUEST_CODE into its result data.
                    requestCode = data.getIntExtra(REQUEST_CODE, -1);            //-1 indicates invalid request code
                }
                resultCode = result.getResultCode();
            }
        }

        /**
         * Gets the data that contains the result of the activity
         * @return the data intent, or null if not set.
         */
        public Intent getData() {
            return data;
        }

        /**
         * Gets the integer-based request code that was provided to the activity when it was started.  If not set or unknown, the return value will be -1
         * @return the request code if set, otherwise -1
         */
        public int getRequestCode() {
            return requestCode;
        }

        /**
         * Gets the result code of the activity as defined by the activity.  if -1, such as android.app.Activity.RESULT_OK, then that implies success.  The actual value is
         * defined by the activity.
         * @return the result code of the activity
         */
        public int getResultCode() {
            return resultCode;
        }
    }
}
