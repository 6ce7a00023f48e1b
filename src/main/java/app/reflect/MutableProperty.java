/*
 * Property contract for values that can be read and written, supplying a setter that receives
 * values.
 */
package app.reflect;

import app.callback.ValueReceiver;

public interface MutableProperty extends ReadableProperty, PropertyBase {
	MutableProperty.Setter getSetter();

	public interface Setter extends SetterBase, ValueReceiver {
	}
}
