/*
 * Two connection options, through the register or through the driver, each with a user-facing
 * label returned by getDescription for the Described interface.
 */
package com.melrinia.cashdesk.mobile.kkt.bean.srra;

import model.Described;

public enum OFDConnectionTypes implements Described {
	KKT("Через ККТ"),
	DRIVER("Через драйвер");

	private String description;
	
	OFDConnectionTypes(String name) {
		this.description = name;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
