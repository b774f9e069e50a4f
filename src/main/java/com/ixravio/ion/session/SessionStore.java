package com.ixravio.ion.session;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory store of the values of the current session (authn response, tenant, workflow state,
 * logging-out token). What must survive the process is written to session.store by
 * {@link IonAuthnSessionUtils}.
 */
public final class SessionStore {

	private static final SessionStore INSTANCE = new SessionStore();

	private final Map<String, Object> values = new HashMap<>();

	private SessionStore() {
	}

	public static SessionStore getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the value stored under the key, or null
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T> T get(String key) {
		return (T) values.get(key);
	}

	/**
	 * Stores the value under the key; a null value removes the key.
	 */
	public synchronized void put(String key, Object value) {
		if (value == null) {
			values.remove(key);
		}
		else {
			values.put(key, value);
		}
	}

	/**
	 * Removes every value of the session.
	 */
	public synchronized void clearSession() {
		values.clear();
	}
}
