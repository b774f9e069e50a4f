/*
 * Models one address entry as five mutable fields, filled either by the static factory or by
 * setters. Equality and hashing look only at value, type and primary, so display and operation
 * never change set or map membership.
 */
package com.ixravio.ion.session;

import com.ixravio.ion.gson.IonModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

public class SSOAddress extends IonModel {

	private String type;
	private String value;
	private boolean primary;
	private String display;
	private String operation;

	public static SSOAddress newSSOAddress(String type, String value, boolean primary, String display, String operation) {
		SSOAddress ssoAddress = new SSOAddress();
		ssoAddress.type = type;
		ssoAddress.value = value;
		ssoAddress.primary = primary;
		ssoAddress.display = display;
		ssoAddress.operation = operation;

		return ssoAddress;
	}

	/**
	 * Returns null, not an empty list, for a null input; otherwise one value per address in
	 * iteration order, keeping duplicates and nulls, so two addresses valued "a" give ["a", "a"].
	 */
	public static Collection<String> toStringCollection(Collection<SSOAddress> collection) {
		ArrayList<String> strings = null;
		if (collection != null) {
			strings = new ArrayList<>(collection.size());
			for (SSOAddress addr : collection) {
				strings.add(addr.value);
			}
		}
		return strings;
	}

	@Override
	public boolean equals(Object orig) {
		boolean isEqual = false;
		if (this == orig) {
			isEqual = true;
		}
		else if (orig != null && getClass() == orig.getClass()) {
			SSOAddress in = (SSOAddress) orig;
			// Primary is checked first; display and operation are ignored, so addresses differing
			// only there compare equal.
			if (primary == in.primary) {
				isEqual = Objects.equals(value, in.value) && Objects.equals(type, in.type);
			}
		}
		return isEqual;
	}

	public String getDisplay() {
		return display;
	}

	public String getOperation() {
		return operation;
	}

	public boolean getPrimary() {
		return primary;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields equals compares, keeping equal addresses' hashes alike;
		// null fields contribute 0.
		int result = (value != null ? value.hashCode() : 0);
		result = 31 * result + (type != null ? type.hashCode() : 0);
		result = 31 * result + (primary ? 1 : 0);
		return result;
	}

	public void setDisplay(String display) {
		this.display = display;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public void setPrimary(boolean primary) {
		this.primary = primary;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// Display and operation are left out of this text.
		return "SSOAddress{" + "type='" + type + "'" + "value='"
			+ value + "', primary=" + primary + "}";
	}
}
