package com.ixravio.ion.session;

/**
 * The signed-in user of an authn response (Gson model). The PIN flags are kept here so that they
 * are persisted with the response in session.store.
 */
public class User {

	private String username;
	private String firstName;
	private String lastName;
	private String globalId;
	private String openId;
	private String idsp;
	/**
	 * True while the user signed in on a shared (userless) badge. setSharedBadge writes the same
	 * value.
	 */
	private boolean sharedProvision;
	private boolean hasPin;
	private boolean hasExceededMaxAttempts;
	private boolean pinServiceDown;

	public String getUsername() {
		return username;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getGlobalId() {
		return globalId;
	}

	public void setGlobalId(String globalId) {
		this.globalId = globalId;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getIdsp() {
		return idsp;
	}

	public boolean isSharedProvision() {
		return sharedProvision;
	}

	public void setSharedBadge(boolean sharedBadge) {
		sharedProvision = sharedBadge;
	}

	public boolean hasPin() {
		return hasPin;
	}

	public void setHasPin(boolean hasPin) {
		this.hasPin = hasPin;
	}

	public boolean hasExceededMaxAttempts() {
		return hasExceededMaxAttempts;
	}

	public void setHasExceededMaxAttempts(boolean hasExceededMaxAttempts) {
		this.hasExceededMaxAttempts = hasExceededMaxAttempts;
	}

	public boolean isPinServiceDown() {
		return pinServiceDown;
	}

	public void setPinServiceDown(boolean pinServiceDown) {
		this.pinServiceDown = pinServiceDown;
	}

	@Override
	public String toString() {
		return "User{username='" + username + "', globalId='" + globalId + "'}";
	}
}
