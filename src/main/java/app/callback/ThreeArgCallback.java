/*
 * Callback contract taking three untyped arguments and returning an untyped result.
 */
package app.callback;

import app.function.BaseFunction;

public interface ThreeArgCallback extends BaseFunction {
    Object apply(Object arg1, Object arg2, Object arg3);
}
