/*
 * Groups a confirmation code, a session id and a User into one object. All three start null and
 * are set and read only through plain accessors.
 */
package com.melrinia.cashdesk.mobile.models;

public class RegistrationInfo {

	private String confirmationCode;
	private String sessionId;
	private User userInfo;

	public RegistrationInfo() {
	}

	public String getConfirmationCode() {
		return confirmationCode;
	}

	public String getSessionId() {
		return sessionId;
	}

	public User getUserInfo() {
		return userInfo;
	}

	public void setConfirmationCode( String confirmationCode ) {
		this.confirmationCode = confirmationCode;
	}

	public void setSessionId( String sessionId ) {
		this.sessionId = sessionId;
	}

	public void setUserInfo( User userInfo ) {
		this.userInfo = userInfo;
	}

}
