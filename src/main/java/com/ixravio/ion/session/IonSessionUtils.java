package com.ixravio.ion.session;

import android.content.Context;
import android.util.AtomicFile;

import com.ixravio.ion.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Holds the session related information while we communicate between applications.
 *
 * @see IonAuthnSessionUtils
 */
public final class IonSessionUtils {

	/**
	 * Session key for the logging-out token. A non-null value means a logout is in progress.
	 */
	private static final String LOGGING_OUT_TOKEN_KEY = IonSessionUtils.class.getName() + ".LOGGING_OUT_TOKEN_KEY";

	private static final String TAG = IonSessionUtils.class.getSimpleName();
	private static final String SESSION_STORE_FILE = "session.store";

	private IonSessionUtils() {
		//empty private constructor to prevent instantiation
	}

	/**
	 * Clear all saved session information.
	 *
	 * @param context The application's context, so we can get at the files folder
	 */
	public static void clear(final Context context) {
		// The file is deleted before the in-memory session is cleared.
		updateStoredSessionInfo(context, null);
		SessionStore.getInstance().clearSession();
	}

	/**
	 * Getter for the logging out token.
	 *
	 * @return The token stored while logging out, or null.
	 */
	public static String getLoggingOutToken() {
		return SessionStore.getInstance().get(LOGGING_OUT_TOKEN_KEY);
	}

	/**
	 * Grab the stored session information.
	 *
	 * @param context The context of your module
	 * @return byte array of the encrypted session information
	 */
	public static synchronized byte[] getStoredSessionInfo(final Context context) {
		Logger.d(TAG, "getStoredSessionInfo");
		AtomicFile sessionFile = new AtomicFile(new File(context.getFilesDir(), SESSION_STORE_FILE));

		// A missing file and a read error both yield null, which callers treat as no stored
		// session.
		if (sessionFile.getBaseFile().exists()) {
			try {
				return sessionFile.readFully();
			}
			catch (final IOException e) {
				Logger.w(TAG, "Failed to read stored session info from disk", e);
				return null;
			}
		}
		else {
			Logger.d(TAG, "The session file was empty");
			return null;
		}
	}

	/**
	 * Returns the value from the store of session values for a specific token name.
	 *
	 * @param key
	 *            - token name used as a key for the session values.
	 * @return the value.
	 */
	public static <T> T getValue(String key) {
		return SessionStore.getInstance().get(key);
	}

	/**
	 * @return true if the user is currently logging out
	 */
	public static boolean isLoggingOut() {
		return getLoggingOutToken() != null;
	}

	/**
	 * Setter for the logging out token.
	 *
	 * @param loggingOutToken token of the user that is currently logging out
	 */
	public static void setLoggingOutToken(String loggingOutToken) {
		SessionStore.getInstance().put(LOGGING_OUT_TOKEN_KEY, loggingOutToken);
	}

	/**
	 * Update the stored session info; an empty or null value deletes the stored file.
	 *
	 * @param sessionInfo The encrypted authn response
	 */
	public static synchronized void updateStoredSessionInfo(final Context context, final byte[] sessionInfo) {
		Logger.d(TAG, "updateStoredSessionInfo");
		AtomicFile sessionFile = new AtomicFile(new File(context.getFilesDir(), SESSION_STORE_FILE));

		// An empty array is treated like null and removes the file instead of writing zero bytes.
		if (sessionInfo == null || sessionInfo.length == 0) {
			Logger.d(TAG, "Given an empty session to write, deleting file");
			sessionFile.delete();
		}
		else {
			FileOutputStream fos = null;
			try {
				// AtomicFile keeps the previous contents until finishWrite commits. failWrite
				// restores them, so a failed write leaves the old session on disk. The error is
				// only logged.
				fos = sessionFile.startWrite();
				fos.write(sessionInfo);
				sessionFile.finishWrite(fos);
			}
			catch (final IOException e) {
				sessionFile.failWrite(fos);
				Logger.e(TAG, "Failed to update the session store info.", e);
			}
		}
	}
}
