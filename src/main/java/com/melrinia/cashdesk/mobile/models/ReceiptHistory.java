/*
 * Records one action on a receipt: the receipt's id, when the action happened, a numeric action
 * type with a text description, and a device token. Every field starts null and is reached only
 * through plain getters and setters.
 */
package com.melrinia.cashdesk.mobile.models;

public class ReceiptHistory {
	private String id;
	private String receiptId;
	/**
	 * A boxed Long, so an unset time stays null. Nothing here fixes the clock or unit the value
	 * uses.
	 */
	private Long actionTime;
	private Integer actionType;
	private String actionDescription;
	private String deviceToken;

	public ReceiptHistory() {
	}

	public String getActionDescription() {
		return actionDescription;
	}

	public Long getActionTime() {
		return actionTime;
	}

	public Integer getActionType() {
		return actionType;
	}

	public String getDeviceToken() {
		return deviceToken;
	}

	public String getId() {
		return id;
	}

	public String getReceiptId() {
		return receiptId;
	}

	public void setActionDescription( String actionDescription ) {
		this.actionDescription = actionDescription;
	}

	public void setActionTime( Long actionTime ) {
		this.actionTime = actionTime;
	}

	public void setActionType( Integer actionType ) {
		this.actionType = actionType;
	}

	public void setDeviceToken( String deviceToken ) {
		this.deviceToken = deviceToken;
	}

	public void setId( String id ) {
		this.id = id;
	}

	public void setReceiptId( String receiptId ) {
		this.receiptId = receiptId;
	}

}
