/*
 * Provides a coroutine context element under CoroutineExceptionHandler.Key whose handleUncaught
 * passes an exception to the platform's thread pre-handler. The handler is found reflectively on
 * Thread. The lookup runs once, and its result, a method or null, is cached in _preHandler and
 * reused. Outside the checked API range the call does nothing.
 */
package app.thread;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

public final class PreHandlerUncaughtHandler extends AbstractCoroutineContextElement implements CoroutineContext.Element {
    // Holds this instance until the reflective lookup has run, then the found method or null.
    private volatile Object _preHandler = this;

    public PreHandlerUncaughtHandler() {
        super(CoroutineExceptionHandler.Key);
    }

    // Passes the exception to the platform's uncaught exception pre-handler on API 26 and 27.
    public final void handleUncaught(Throwable exception) throws IllegalAccessException, InvocationTargetException {
        int sdk = Build.VERSION.SDK_INT;
        // Example: on API 27 the pre-handler is consulted; on 25 or 28 the method returns at once.
        if (26 <= sdk && sdk < 28) {
            Object obj = _preHandler;
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler = null;
            Method preHandler;
            if (obj != this) {
                preHandler = (Method) obj;
            } else {
                try {
                    Method method = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler", new Class[0]);
                    preHandler = method;
                    // A method that is not public static is treated as missing, because it is
                    // invoked below with a null receiver.
                    if (!Modifier.isPublic(method.getModifiers()) || !Modifier.isStatic(method.getModifiers())) {
                        preHandler = null;
                    }
                } catch (Throwable throwable) {
                    preHandler = null;
                }
                // Caching null as well means a failed lookup is never retried.
                _preHandler = preHandler;
            }
            Object handler;
            if (preHandler != null) {
                handler = preHandler.invoke(null, new Object[0]);
            } else {
                handler = null;
            }
            // instanceof also rejects a null result, so an unset pre-handler is skipped.
            if (handler instanceof Thread.UncaughtExceptionHandler) {
                uncaughtExceptionHandler = (Thread.UncaughtExceptionHandler) handler;
            }
            if (uncaughtExceptionHandler != null) {
                uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), exception);
            }
        }
    }
}
