/*
 * Codes an item as OPEN (1) or DELETED (3). fromCode maps a code back and throws RuntimeException
 * for any other value, including 2; a null argument throws NullPointerException when it is
 * unboxed.
 */
package com.melrinia.cashdesk.mobile.models;

public enum ReceiptItemStatus {
	OPEN( 1 ),
	DELETED( 3 );

	private final int code;

	ReceiptItemStatus( int code ) {
		this.code = code;
	}

	public static ReceiptItemStatus fromCode( Integer code ) {
		for( ReceiptItemStatus r : values() ) {
			if( r.code == code ) {
				return r;
			}
		}
		throw new RuntimeException( "Неизвестный статус" );
	}

	public int getCode() {
		return code;
	}
}
