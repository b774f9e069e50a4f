package com.ixravio.ion.security;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * A convenience class that extends the HashMap object
 */
@Instrumented
@SuppressWarnings("serial") // No need to create SerialVersionUID for DeviceStorageMap (custom extends HashMap due to convenience methods)
public class DeviceStorageMap extends HashMap<String, String> {
	/**
	 * Map key for device identifiers
	 */
	public static final String DEVICE_IDENTIFIERS_KEY = "DEVICE_IDENTIFIERS";
	/**
	 * Map key for legacy device certificate serial numbers
	 */
	public static final String LEGACY_CERT_SERIAL_NUMBERS_KEY = "CERT_SERIAL_NUMBERS_KEY";
	/**
	 * Key used to store an array of productions proxies of provisioned tenants on a device
	 */
	public static final String PROVISIONED_TENANT_STORE_KEY = "PROVISIONED_TENANT_STORE_KEY";
	/**
	 * Prepends key for non prod tenants
	 */
	public static final String DEVICE_NON_PROD_KEY = "NON_PROD_";

	/**
	 * Prepends key for production tenants
	 */
	public static final String DEVICE_PROD_KEY = "PROD_";
	
	static final String DEVICE_MAP_EMPTY = "EMPTY";

	private static final String OBSCURED_STRING = "*****";

	/**
	 * Get a specific key value from the DeviceStorageMap
	 *
	 * @param key A value used to identify an object in an associative array
	 * @param type A specific value type in HashMap of instance stored as key
	 * @param <T> A return type of key value
	 * @return parsedValue Returns that value of the given key
	 * @throws JsonSyntaxException
	 */
	synchronized public <T> T getKeyValue(final String key, final Type type) throws JsonSyntaxException {
		// Values are stored as JSON text. A missing key returns null without parsing, and text
		// that does not match the type raises JsonSyntaxException.
		T parsedValue = null;
		final String value = get(key);
		if (value != null) {
			parsedValue = GsonInstrumentation.fromJson(new Gson(), value, type);
		}
		return parsedValue;
	}

	/**
	 *
	 * @param key A value used to same value to an object in an associative array
	 * @param value Value to save to an object in an associative array
	 * @throws JsonSyntaxException
	 */
	synchronized public void setKeyValue(final String key, final Object value) throws JsonSyntaxException {
		// A null value removes the key instead of storing the JSON text "null", so getKeyValue
		// then returns null for it.
		if (value == null) {
			this.remove(key);
		} else {
			put(key, GsonInstrumentation.toJson(new Gson(), value));
		}
	}
	
	public String toLogString() {
		if (this.isEmpty()) {
			// An empty map logs as the fixed marker rather than "{}".
			return DEVICE_MAP_EMPTY;
		}
		// The masking works on a shallow clone, so this map's stored identifiers are never changed
		// by logging.
		DeviceStorageMap toSend = (DeviceStorageMap) this.clone();

		// Obscure DEVICE_IDENTIFIERS KEY
		Type type = new TypeToken<HashMap<String, String>>() {}.getType();
		HashMap<String, String> deviceIdentifiersMap = toSend.getKeyValue(DeviceStorageMap.DEVICE_IDENTIFIERS_KEY, type);
		if ((deviceIdentifiersMap != null) && !deviceIdentifiersMap.isEmpty()) {
			// Each identifier keeps its first four characters followed by the mask, e.g.
			// "ABCDEFGH" is logged as "ABCD*****".
			deviceIdentifiersMap.forEach((k,v) -> deviceIdentifiersMap.put(k, v.substring(0, 4) + OBSCURED_STRING));
		}
		// When the identifiers entry is absent, this is a null set and only removes a key that is
		// not there.
		toSend.setKeyValue(DEVICE_IDENTIFIERS_KEY, deviceIdentifiersMap);
		
		return toSend.toString();
	}
}
