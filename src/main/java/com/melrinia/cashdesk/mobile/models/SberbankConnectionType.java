/*
 * Lists connection options, each with a display description. Lombok's @Getter generates
 * getDescription for that field.
 */
package com.melrinia.cashdesk.mobile.models;

import model.Described;
import lombok.Getter;

@Getter
public enum SberbankConnectionType implements Described {

	UPOS( "UPOS" ),
	AIDL( "ПЯ Транспорт" ),
	AIDL_RETAIL( "ПЯ Ритейл" ),
	SBP( "ПлатиQR" );

	private String description;

	SberbankConnectionType( String description ) {
		this.description = description;
	}
}
