/*
 * Lists receipt states, each with an integer code and a Russian display text. fromCode searches
 * every constant by code. No constant has code 2, so fromCode(2) throws RuntimeException, and a
 * null argument fails when it is unboxed for the comparison.
 */
package com.melrinia.cashdesk.mobile.models;

public enum ReceiptStatus {
	CLOSED( 0, "Выдан" ),
	OPEN( 1, "Открыт" ),
	DELETED( 3, "Удален" ),
	CLOUD( 4, "Готов к выгрузке" ),
	QUEUE( 5, "В очереди на сервере" ),
	ON_REGISTRATION( 6, "На регистрации в ФР" ),
	REJECTED( 7, "Отвергнут" );

	public final int code;
	public final String description;

	private ReceiptStatus( int code, String description ) {
		this.code = code;
		this.description = description;
	}

	public static ReceiptStatus fromCode( Integer code ) {
		for( ReceiptStatus r : values() ) {
			if( r.code == code ) {
				return r;
			}
		}
		throw new RuntimeException( "Неизвестный статус" );
	}
}
