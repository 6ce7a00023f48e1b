package com.melrinia.cashdesk.mobile.models;

import json.JsonUtils;

/**
 * Credentials for the Mercurius acquiring application, stored as JSON in the pay system record.
 * Fields missing from the JSON stay null.
 */
public class MercuriusSettings {
	private String login;
	private String password;

	public static MercuriusSettings fromJson( String json ) {
		return JsonUtils.fromJson( json, MercuriusSettings.class );
	}

	public String toJson() {
		return JsonUtils.toJson( this );
	}

	public String getLogin() {
		return login;
	}

	public String getPassword() {
		return password;
	}

	public void setLogin( String login ) {
		this.login = login;
	}

	public void setPassword( String password ) {
		this.password = password;
	}
}
