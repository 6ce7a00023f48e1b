/*
 * Joins the callable and function contracts and redeclares isSuspend, which it inherits from a
 * supertype.
 */
package app.reflect;

import app.function.FunctionBase;

public interface SuspendableCallable extends CallableBase, FunctionBase {
	@Override
	boolean isSuspend();
}
