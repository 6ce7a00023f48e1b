/*
 * Passes an exception from a coroutine-style execution context to the platform's
 * uncaught-exception pre-handler, on Android API levels 26 and 27 only. handleException finds the
 * hidden static Thread.getUncaughtExceptionPreHandler by reflection once, caches the outcome in
 * _preHandler, calls it to get the current pre-handler and hands that handler the current thread
 * and the exception.
 */
package app.crashhandler;

import android.os.Build;

import handler.ExceptionHandlerElement;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.jetbrains.annotations.Nullable;

import coroutines.ContextElement;
import coroutines.ExecutionContext;

public final class PreHandlerExceptionHandler extends ContextElement implements ExceptionHandlerElement {

    // holds "this" until the lookup has run, afterwards the found method or null
    @Nullable
    private volatile Object _preHandler = this;

    public PreHandlerExceptionHandler() {
        // Registers under ExceptionHandlerElement.KEY, so the element is found in a context by
        // that key.
        super(ExceptionHandlerElement.KEY);
    }

    /**
     * The first call does the reflective lookup and stores the Method or null, and later calls
     * return that stored value. A failed lookup is therefore not retried.
     */
    private final Method findPreHandler() {
        Object result = this._preHandler;
        if (result != this) {
            return (Method) result;
        }
        try {
            Method method = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");

            // Only a method that is both public and static is kept, because handleException
            // invokes it with a null receiver.
            if (Modifier.isPublic(method.getModifiers()) && Modifier.isStatic(method.getModifiers()))
                result = method;

        } catch (Throwable e) {
            // lookup failures leave the handler unset
        }

        Method r = result instanceof Method ? (Method) result : null;
        this._preHandler = r;

        return r;
    }

    @Override
    public void handleException(ExecutionContext context, Throwable exception)
            throws IllegalAccessException, InvocationTargetException {

        // Any level outside 26 to 27 returns at once without touching reflection; for example
        // level 28 does nothing.
        if (Build.VERSION.SDK_INT < 26 || Build.VERSION.SDK_INT >= 28)
            return;
        // Thread.getUncaughtExceptionPreHandler
        Method preHandler = findPreHandler();

        // A null from the invocation or an object that is not an UncaughtExceptionHandler results
        // in no call.
        Object p = preHandler == null ? null : preHandler.invoke(null);
        Thread.UncaughtExceptionHandler handler = p instanceof Thread.UncaughtExceptionHandler ? (Thread.UncaughtExceptionHandler) p : null;

        if (handler != null) {
            handler.uncaughtException(Thread.currentThread(), exception);
        }
    }
}
