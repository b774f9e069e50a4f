package com.ixravio.ion.session;

import java.util.HashMap;

/**
 * The capability values of a session (Gson model: a JSON object of name to value). Numbers come
 * back as Double, flags as Boolean.
 */
public class Capabilities extends HashMap<String, Object> {

	/**
	 * Capability that allows screenshots and screen recording of the app's windows.
	 */
	public static final String SCREEN_CAPTURE = "security/screen_capture";

	/**
	 * @return true only when the capability is present and true
	 */
	public boolean screenCaptureEnabled() {
		return Boolean.TRUE.equals(get(SCREEN_CAPTURE));
	}
}
