/*
 * Throws ClassCastException for any non-null argument and returns normally for null.
 */
package com.wellelia.paymentlibrary;

public abstract class NullCheck {
	public static void requireNull(Object obj) {
		if (obj != null)
			throw new ClassCastException();
	}
}
