/*
 * Read-side property contract: the current value, the underlying delegate, and a getter that also
 * acts as a value provider.
 */
package app.reflect;

import app.callback.ValueProvider;

public interface ReadableProperty extends PropertyBase, ValueProvider {
	Object get();

	Object getDelegate();

	ReadableProperty.Getter getGetter();

	public interface Getter extends PropertyBase.Getter, ValueProvider {
	}
}
