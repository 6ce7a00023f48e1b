/*
 * Holds the chosen connection type plus host, port and device name, and turns them into or out of
 * JSON through JsonUtils.
 */
package com.melrinia.cashdesk.mobile.models;

import json.JsonUtils;

public class SberbankSettings {
	private SberbankConnectionType connectionType;
	private String host;
	/**
	 * Kept as text, so this class applies no numeric or range check to it.
	 */
	private String port;
	private String deviceName;

	/**
	 * Static counterpart of toJson, used to rebuild the settings from stored text.
	 */
	public static SberbankSettings fromJson( String json ) {
		return JsonUtils.fromJson( json, SberbankSettings.class );
	}

	public String toJson() {
		return JsonUtils.toJson( this );
	}

	public SberbankConnectionType getConnectionType() {
		return connectionType;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	public void setConnectionType( SberbankConnectionType connectionType ) {
		this.connectionType = connectionType;
	}

	public void setDeviceName( String deviceName ) {
		this.deviceName = deviceName;
	}

	public void setHost( String host ) {
		this.host = host;
	}

	public void setPort( String port ) {
		this.port = port;
	}
}
