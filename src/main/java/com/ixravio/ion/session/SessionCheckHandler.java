package com.ixravio.ion.session;

/**
 * Receives the result of a session status check.
 */
public interface SessionCheckHandler {

	/**
	 * Status of a session as the server reports it.
	 */
	enum Status {
		unlocked, locked, terminated_session, logged_off, invalid_session
	}

	/**
	 * Called with the status the server reported.
	 */
	void onSuccess(Status status);

	/**
	 * Called when the status could not be retrieved.
	 *
	 * @return true to suppress the default error handling
	 */
	boolean onFailure();
}
