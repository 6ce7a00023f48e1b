/*
 * Enumerates receipt kinds, each with an integer code and a Russian description exposed through
 * EnumCodeDescription.
 */
package com.melrinia.cashdesk.mobile.models;

import com.melrinia.cashdesk.client.bean.EnumCodeDescription;
import com.melrinia.cashdesk.client.bean.EnumUtils;

public enum ReceiptType implements EnumCodeDescription {
	SALE( 0, "Приход" ),
	SALE_RETURN( 1, "Возврат прихода" ),
	PURCHASE( 2, "Расход" ),
	PURCHASE_RETURN( 3, "Возврат расхода" ),
	ENTRY_CASH( 4, "Внесение" ),
	PAY_CASH( 5, "Выплата" ),
	CORRECTION_SALE( 6, "Коррекция прихода" ),
	CORRECTION_SALE_RETURN( 7, "Коррекция возврата прихода" ),
	CORRECTION_PURCHASE( 8, "Коррекция расхода" ),
	CORRECTION_PURCHASE_RETURN( 9, "Коррекция возврата расхода" ),
	UNKNOWN( -1, "Неизвестен" );

	public final int code;
	public final String description;

	ReceiptType( int code, String description ) {
		this.code = code;
		this.description = description;
	}

	/**
	 * Searches every constant in a linear loop. UNKNOWN carries -1, so fromCode(-1) returns
	 * UNKNOWN, while a code outside -1 to 9, such as 10, throws RuntimeException. A null Integer
	 * fails when it is unboxed.
	 */
	public static ReceiptType fromCode( Integer code ) {
		for( ReceiptType r : values() ) {
			if( r.code == code ) {
				return r;
			}
		}
		throw new RuntimeException( "Неизвестный тип чека" );
	}

	/**
	 * Delegates the lookup to EnumUtils, passing every constant and UNKNOWN among its arguments.
	 * What an unmatched description yields is decided by EnumUtils.
	 */
	public static ReceiptType fromDescription( String description ) {
		return EnumUtils.fromDescription(
				description,
				values(),
				null,
				UNKNOWN,
				false
		);
	}

	@Override
	public int getCode() {
		return code;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
