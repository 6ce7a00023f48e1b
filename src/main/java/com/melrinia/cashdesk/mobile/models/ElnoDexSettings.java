/*
 * Holds a device setup (connection type, mode, driver and a device string) and turns it into and
 * out of a JSON string through JsonUtils. This lets the settings be kept as text and rebuilt from
 * it later.
 */
package com.melrinia.cashdesk.mobile.models;

import com.crestwavetech.multipos.Mode;

import json.JsonUtils;

public class ElnoDexSettings {
	private ElnoDexConnectionType connectionType;
	private Mode mode;
	private ElnoDexDriver driver;
	private String device;

	/**
	 * Static factory that hands the whole text to JsonUtils. It is the reading side that pairs
	 * with toJson.
	 */
	public static ElnoDexSettings fromJson( String json ) {
		return JsonUtils.fromJson( json, ElnoDexSettings.class );
	}

	public String toJson() {
		return JsonUtils.toJson( this );
	}

	public ElnoDexConnectionType getConnectionType() {
		return connectionType;
	}

	public String getDevice() {
		return device;
	}

	public ElnoDexDriver getDriver() {
		return driver;
	}

	public Mode getMode() {
		return mode;
	}

	public void setConnectionType( ElnoDexConnectionType connectionType ) {
		this.connectionType = connectionType;
	}

	public void setDevice( String device ) {
		this.device = device;
	}

	public void setDriver( ElnoDexDriver driver ) {
		this.driver = driver;
	}

	public void setMode( Mode mode ) {
		this.mode = mode;
	}
}
