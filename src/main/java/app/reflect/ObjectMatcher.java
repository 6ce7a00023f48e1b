/*
 * Matching predicate over any object, which also carries both inherited connection contracts.
 */
package app.reflect;

public interface ObjectMatcher extends BluetoothLeConnection, PinpadConnection {
	boolean matches(Object obj);
}
