/*
 * Carries a login, a session id and a confirmation code together.
 */
package com.melrinia.cashdesk.mobile.models;

public class ResetPassConfirmationRequest {

	private String login;
	private String sessionId;
	private String confirmationCode;

	/**
	 * This is the only constructor and it takes all three values, so an instance cannot be built
	 * empty. Nulls are accepted as given, and the setters can still change each field afterwards.
	 */
	public ResetPassConfirmationRequest( String login, String
			sessionId, String confirmationCode ) {
		this.login = login;
		this.sessionId = sessionId;
		this.confirmationCode = confirmationCode;
	}

	public String getConfirmationCode() {
		return confirmationCode;
	}

	public String getLogin() {
		return login;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setConfirmationCode( String confirmationCode ) {
		this.confirmationCode = confirmationCode;
	}

	public void setLogin( String login ) {
		this.login = login;
	}

	public void setSessionId( String sessionId ) {
		this.sessionId = sessionId;
	}

}
